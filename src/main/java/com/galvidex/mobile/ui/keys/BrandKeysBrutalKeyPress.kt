/*
 * Runs one key press inside a press gesture: it marks the key pressed, fires the down callback, a
 * haptic tap and the key-down sound, then suspends until release or cancellation.
 */
package com.galvidex.mobile.ui.keys

import android.view.View
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.sfx.keyUp

internal suspend fun PressGestureScope.brutalKeyPress(
    onDown: () -> Unit,
    haptic: HapticFeedbackHelper,
    view: View,
    slotHaptic: SlotHaptic,
    sfx: KeySoundPlayer,
    onUp: () -> Unit,
    pressed: MutableState<Boolean>,
) {
    pressed.value = true
    onDown()
    haptic.tap(view, slotHaptic)
    sfx.keyDown()
    try {
        // The Boolean result is ignored, so a cancelled press still clears pressed, calls onUp and
        // plays the key-up sound.
        tryAwaitRelease()
    } finally {
        // Release runs whether the press ended normally or was cancelled
        pressed.value = false
        onUp()
        sfx.keyUp()
    }
}
