package com.galvidex.mobile.ui.components

import android.view.View
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.sfx.keyUp

/**
 * Press handling for AppleKey. On press: press visual, onDown, haptic, sound. On release or
 * cancellation: visual reset, onUp, release sound.
 */
internal suspend fun PressGestureScope.appleKeyPress(
    onDown: () -> Unit,
    haptic: HapticFeedbackHelper,
    view: View,
    slotHaptic: SlotHaptic,
    sfx: KeySoundPlayer,
    onUp: () -> Unit,
    pressed: MutableState<Boolean>,
) {
    // Anything that throws before the try leaves pressed set to true.
    pressed.value = true
    onDown()
    haptic.tap(view, slotHaptic)
    sfx.keyDown()
    // The finally block resets pressed and calls onUp whether the gesture ends by release, by
    // cancellation or by coroutine cancellation.
    try {
        tryAwaitRelease()
    } finally {
        pressed.value = false
        onUp()
        sfx.keyUp()
    }
}
