package com.galvidex.mobile.ui.theme

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.WidgetKind

/**
 * Beépített gamepad-layoutok.
 */
object GamepadLayouts {

    /** A DualSense layout azonosítója. */
    const val LAYOUT_NAME = "layout-DUALSENSE"

    /**
     * A DualSense layout slotjai a 880×406 design-térből százalékra váltva.
     */
    fun dualSense(): PhoneLayout = PhoneLayout(
        version = 3,
        name = LAYOUT_NAME,
        aspect = "19.5:9",
        slots = listOf(
            dp(ControlId.TALL, 210, 28, 100, 26, KeyShape.PILL_H, KeyTone.DARK, WidgetKind.RAISED_KEY),
            dp(ControlId.L1, 210, 56, 100, 30, KeyShape.PILL_H, KeyTone.LIGHT, WidgetKind.RAISED_KEY),
            dp(ControlId.SHORT, 570, 28, 100, 26, KeyShape.PILL_H, KeyTone.DARK, WidgetKind.RAISED_KEY),
            dp(ControlId.L2, 570, 56, 100, 30, KeyShape.PILL_H, KeyTone.LIGHT, WidgetKind.RAISED_KEY),

            dp(ControlId.N2, 312, 92, 46, 26, KeyShape.PILL_H, KeyTone.LIGHT, WidgetKind.ROUND_KEY),
            dp(ControlId.PROP, 366, 78, 148, 62, KeyShape.PILL_H, KeyTone.DARK, WidgetKind.RAISED_KEY),
            dp(ControlId.N1, 522, 92, 46, 26, KeyShape.PILL_H, KeyTone.LIGHT, WidgetKind.ROUND_KEY),

            dp(ControlId.KNOB, 175, 150, 96, 96, KeyShape.WHEEL, KeyTone.DARK, WidgetKind.ANALOG_STICK),

            // ── Face-gombok (c1–c4) ─────────────────────────────────────────────────
            dp(ControlId.C4, 640, 138, 50, 50, KeyShape.ROUND, KeyTone.LIGHT, WidgetKind.ROUND_KEY),
            dp(ControlId.C2, 596, 178, 50, 50, KeyShape.ROUND, KeyTone.LIGHT, WidgetKind.ROUND_KEY),
            dp(ControlId.C3, 684, 178, 50, 50, KeyShape.ROUND, KeyTone.LIGHT, WidgetKind.ROUND_KEY),
            dp(ControlId.C1, 640, 218, 50, 50, KeyShape.ROUND, KeyTone.LIGHT, WidgetKind.ROUND_KEY),

            // ── Kereszt: az UP slot hordozza a CROSS_WELL-t ─────────────────────────
            dp(ControlId.UP, 180, 268, 96, 96, KeyShape.ROUND, KeyTone.DARK, WidgetKind.CROSS_WELL),
            // A többi irány rejtett, CROSS_SKIP.
            skip(ControlId.DOWN), skip(ControlId.LEFT), skip(ControlId.RIGHT),

            dp(ControlId.E1, 590, 268, 96, 96, KeyShape.WHEEL, KeyTone.DARK, WidgetKind.ANALOG_STICK),
            // Az e2..e4 rejtett, CROSS_SKIP.
            skip(ControlId.E2), skip(ControlId.E3), skip(ControlId.E4),

            dp(ControlId.M1, 400, 292, 80, 38, KeyShape.PILL_H, KeyTone.DARK, WidgetKind.ROUND_KEY),

            // ── Ebben a layoutban nem látható gombok ────────────────────────────────
            skip(ControlId.TOP), skip(ControlId.SIDE), skip(ControlId.SCROLL), skip(ControlId.DIAL),
            skip(ControlId.V3), skip(ControlId.V4),
        ),
    )

    /**
     * Rejtett slot (`enabled = false`), nulla méretekkel; a kereszt- és e-irányoknál
     * CROSS_SKIP, máshol AUTO widget-fajtával.
     */
    private fun skip(id: ControlId) = LayoutSlot(
        controlId = id,
        l = 0f, t = 0f, w = 0f, h = 0f,
        shape = KeyShape.ROUND,
        tone = KeyTone.DARK,
        enabled = false,
        widgetKind = if (id in setOf(
                ControlId.DOWN, ControlId.LEFT, ControlId.RIGHT,
                ControlId.E2, ControlId.E3, ControlId.E4,
            )
        ) WidgetKind.CROSS_SKIP else WidgetKind.AUTO,
    )

    /**
     * Látható slot: a 880×406 design-térbeli koordinátákat 0..100 %-ra váltja.
     */
    private fun dp(id: ControlId, x: Int, y: Int, w: Int, h: Int, shape: KeyShape, tone: KeyTone, kind: WidgetKind): LayoutSlot = LayoutSlot(
        controlId = id,
        l = x * 100f / 880f,
        t = y * 100f / 406f,
        w = w * 100f / 880f,
        h = h * 100f / 406f,
        shape = shape,
        tone = tone,
        enabled = true,
        widgetKind = kind,
    )

}
