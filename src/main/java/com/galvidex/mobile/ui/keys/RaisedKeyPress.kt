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

// Press handler for a raised key: marks it pressed, fires onDown, a haptic tap and
// the key-down sound, then reverts on release or cancellation.
internal suspend fun PressGestureScope.raisedKeyPress(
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
    // The finally block runs on release, on a cancelled press (tryAwaitRelease returns false) and
    // on coroutine cancellation, so pressed is always reset and every onDown gets its onUp and
    // keyUp.
    try {
        tryAwaitRelease()
    } finally {
        pressed.value = false
        onUp()
        keyUp(sfx)
    }
}
