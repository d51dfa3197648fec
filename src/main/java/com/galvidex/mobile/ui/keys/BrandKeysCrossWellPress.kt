/*
 * Handles a press on a cross-shaped control: it picks the arm under the touch point once, marks
 * that arm held, fires the down callback, a haptic tap and the key-down sound, then waits for
 * release or cancellation.
 */
package com.galvidex.mobile.ui.keys

import android.view.View
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.sfx.keyUp

internal suspend fun PressGestureScope.crossWellPress(
    offset: Offset,
    pointerInputScope: PointerInputScope,
    arms: CrossArmIds,
    onDown: (ControlId) -> Unit,
    haptic: HapticFeedbackHelper,
    view: View,
    slotHaptic: SlotHaptic,
    sfx: KeySoundPlayer,
    onUp: (ControlId) -> Unit,
    held: MutableState<ControlId?>,
) {
    // Pick the arm of the cross under the press position
    val id = armAt(
        offset.x,
        offset.y,
        pointerInputScope.size.width,
        pointerInputScope.size.height,
        arms,
    )
    // The arm is resolved only at press start, so sliding onto another arm keeps the same id until
    // release.
    held.value = id
    onDown(id)
    haptic.tap(view, slotHaptic)
    sfx.keyDown()
    try {
        tryAwaitRelease()
    } finally {
        // Release runs whether the press ended normally or was cancelled
        onUp(id)
        // held returns to null only after onUp(id) has run, the reverse of the press order, where
        // held is set before onDown.
        held.value = null
        sfx.keyUp()
    }
}
