/*
 * After the press's long-press delay, fires its long-press action as a hold, but only if that same
 * press is still active and no combo was used with a hold.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.PressMode
import kotlinx.coroutines.delay

internal suspend fun PingerViewModel.awaitLongPress(press: PingerViewModel.ActivePress, id: ControlId) {
    delay(press.longPressMs.toLong())
    // This is an identity check, so a timer left over from an earlier press does nothing once the
    // map entry has been replaced or removed.
    if (activePresses[id] === press && !comboUsedWithHold) {
        press.longFired = true
        val action = press.longPressAction ?: return
        beginHoldOrTap(id, action, PressMode.HOLD, press, null)
        val label = action.label.ifBlank { id.letterCode() }
        pushAction("长按 $label", id.letterCode())
    }
}
