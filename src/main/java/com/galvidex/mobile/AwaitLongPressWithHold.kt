/*
 * Works like the plain long-press timer but ignores combos, and first releases any hold already
 * sent for this press before starting the long-press action.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.PressMode
import kotlinx.coroutines.delay

internal suspend fun PingerViewModel.awaitLongPressWithHold(press: PingerViewModel.ActivePress, id: ControlId) {
    delay(press.longPressMs)
    // The identity check stops a timer left over from an earlier press.
    if (activePresses[id] !== press) return
    press.longFired = true
    val action = press.longPressAction ?: return
    // The button is sent up and holdSent is cleared, so the earlier hold is not still down when
    // the long-press hold begins.
    if (press.holdSent) {
        transport.sendButton(id, false, null)
        press.holdSent = false
    }
    beginHoldOrTap(id, action, PressMode.HOLD, press, null)
    val label = action.label.ifBlank { id.letterCode() }
    pushAction("长按 $label", id.letterCode())
}
