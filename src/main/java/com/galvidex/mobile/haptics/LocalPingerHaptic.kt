package com.galvidex.mobile.haptics

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.SlotHaptic

/**
 * Null means no helper is provided, and tap and clock then play platform feedback directly.
 */
val LocalPingerHaptic = staticCompositionLocalOf<HapticFeedbackHelper?> { null }

/** Slot-scoped haptic override; defaults to [SlotHaptic.FOLLOW]. */
val LocalSlotHaptic = staticCompositionLocalOf { SlotHaptic.FOLLOW }

/**
 * Tactile slot tap through the helper; without a helper, plays a platform keyboard tap
 * unless the slot haptic is OFF.
 */
fun HapticFeedbackHelper?.tap(view: View, slotHaptic: SlotHaptic = SlotHaptic.FOLLOW) {
    // A null intensity lets the helper use its own stored intensity.
    val intensity = slotHaptic.toIntensityOrNull()
    if (this != null) {
        tickTap(view, intensityOverride = intensity)
    } else {
        // Without a helper, only OFF silences the tap. Other levels cannot be expressed through
        // platform feedback.
        if (intensity == HapticIntensity.OFF) return
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}

/**
 * Clock slot tick through the helper; without a helper, plays a platform clock tick
 * unless the slot haptic is OFF.
 */
fun HapticFeedbackHelper?.clock(view: View, slotHaptic: SlotHaptic = SlotHaptic.FOLLOW) {
    val intensity = slotHaptic.toIntensityOrNull()
    if (this != null) {
        tickClock(view, intensityOverride = intensity)
    } else {
        if (intensity == HapticIntensity.OFF) return
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
