/*
 * Sealed set of state holders, one per control kind, each pairing a LayoutSlot with a ControlId.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot

sealed class FingerSession {
    /**
     * The only variant with a fixed center point; lastAngle, accum and moved are vars, changed in
     * place.
     */
    data class Knob(
        val slot: LayoutSlot,
        val id: ControlId,
        val cx: Float, val cy: Float,
        var lastAngle: Float,
        var accum: Float = 0f,
        var moved: Boolean = false
    ) : FingerSession()
    data class Fader(
        val slot: LayoutSlot,
        val id: ControlId,
        val horizontal: Boolean,
        var accum: Float = 0f,
        var moved: Boolean = false
    ) : FingerSession()
    data class Button(val slot: LayoutSlot, val pressId: ControlId) : FingerSession()
}
