package com.galvidex.mobile.ui.keys

import android.view.View
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.sfx.keyUp

// Press handler for a well key: marks it pressed, fires onDown, a haptic tap and
// the key-down sound, then reverts on release or cancellation.
internal suspend fun PressGestureScope.wellKeyPress(
    offset: Offset,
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
    tap(haptic, view, slotHaptic)
    keyDown(sfx)
    try {
        // Cleanup sits in finally so a cancelled gesture or cancelled coroutine still clears
        // pressed and runs onUp and keyUp. Otherwise the key would stay drawn as held with its
        // sound unfinished.
        tryAwaitRelease()
    } finally {
        pressed.value = false
        onUp()
        keyUp(sfx)
    }
}
