package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * The controls of the pad: its keys, rotaries, faders and the extra slots a layout may add.
 * Stored by name in presets, layouts and skin packs.
 */
@Serializable
enum class ControlId(private val code: String) {
    TOP("T"),
    SIDE("S"),
    M1("M1"),
    SCROLL("SC"),
    SCROLL_BUTTON("SC●"),
    DIAL("D"),
    DIAL_BUTTON("D●"),
    KNOB("K"),
    KNOB_BUTTON("K●"),
    L1("L1"),
    L2("L2"),
    UP("↑"),
    DOWN("↓"),
    LEFT("←"),
    RIGHT("→"),
    C1("C1"),
    C2("C2"),
    C3("C3"),
    C4("C4"),
    SHORT("SH"),
    TALL("TA"),
    PROP("P"),
    N1("N1"),
    N2("N2"),
    V3("V3"),
    V4("V4"),
    E1("E1"),
    E2("E2"),
    E3("E3"),
    E4("E4"),
    SWIPE_HORIZONTAL("↔"),
    SWIPE_VERTICAL("↕");

    /** Short code shown where a control has no label, e.g. "S+C1" for a combo. */
    fun letterCode(): String = code

    /** Knob, dial and scroll wheel: turned rather than pressed. */
    fun isRotary(): Boolean = this == KNOB || this == DIAL || this == SCROLL

    /** The keys that, held, turn the next key into a combo. */
    fun isHoldModifier(): Boolean = this == SIDE || this == TOP

    companion object {
        /** Slots a layout can add by cloning a stock key, in the order they are filled. */
        val EXTRA_SLOTS: List<ControlId> = listOf(E1, E2, E3, E4)

        /** The four arms of the D-pad cross. */
        val DPAD: List<ControlId> = listOf(UP, DOWN, LEFT, RIGHT)

        /** The stock controls of the pad, in the order bindings are listed. */
        val PAD_CONTROLS: List<ControlId> = listOf(
            TOP, SIDE, M1, SCROLL, DIAL, KNOB, L1, L2, UP, DOWN, LEFT, RIGHT,
            C1, C2, C3, C4, SHORT, TALL, PROP, N1, N2, V3, V4,
        )
    }
}
