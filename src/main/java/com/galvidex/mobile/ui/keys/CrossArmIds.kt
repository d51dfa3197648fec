package com.galvidex.mobile.ui.keys

import com.galvidex.mobile.preset.ControlId

// The four neighbour ControlIds for a cross-shaped group.
data class CrossArmIds(
    val up: ControlId = ControlId.UP,
    val down: ControlId = ControlId.DOWN,
    val left: ControlId = ControlId.LEFT,
    val right: ControlId = ControlId.RIGHT,
) {
    companion object {
        // Standard DPAD cross.
        val Dpad = CrossArmIds()

        // Right-hand cross using E1..E4 as its arms.
        val RightStick =
            CrossArmIds(
                ControlId.E1,
                ControlId.E2,
                ControlId.E3,
                ControlId.E4,
            )

        // E1-anchored slots get the right-stick cross; every other anchor the D-pad.
        fun forSlot(anchor: ControlId): CrossArmIds = when (anchor) {
            // Only an E1 anchor maps to RightStick. E2, E3, E4 and every other id fall back to
            // Dpad, even though E2 to E4 are RightStick's own arms.
            ControlId.E1 -> RightStick

            else -> Dpad
        }
    }
}
