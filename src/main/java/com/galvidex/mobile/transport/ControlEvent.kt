/*
 * Closed set of control-surface events, each naming a ControlId, accepted by
 * ConsoleBoundTransport.sendControlEvent.
 */
package com.galvidex.mobile.transport

import com.galvidex.mobile.preset.ControlId

/** Minimal control-surface events accepted by [ConsoleBoundTransport]. */
sealed class ControlEvent {
    data class Button(val id: ControlId, val down: Boolean) : ControlEvent()
    data class Rotary(val id: ControlId, val delta: Int) : ControlEvent()
}
