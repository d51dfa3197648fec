package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * One on-screen control placed on the layout canvas.
 *
 * @property controlId catalog control
 * @property l left edge of the slot
 * @property t top edge of the slot
 * @property w width of the slot
 * @property h height of the slot
 * @property shape key silhouette
 * @property tone key colour tone
 * @property enabled whether the slot is shown
 * @property widgetKind per-slot widget override, [WidgetKind.AUTO] by default
 * @property rotationDeg rotation in degrees
 * @property scale per-slot scale multiplier
 * @property zIndex manual draw order
 * @property cloneOf control this slot is a clone of, or null
 * @property knobTravel rotary travel character for knob widgets
 * @property knobDegreesPerTick degrees of rotation per knob tick
 * @property haptic how this slot responds to touch
 * @property role colour role of the slot, or null when none is set
 * @property skinSymbolId skin symbol to draw this slot with, or null for
 * the default widget
 * @property hitPolygon vertex list defining the touch-hit shape; empty means
 * the whole `(l, t, w, h)` box absorbs touches
 */
@Serializable
public data class LayoutSlot(
    val controlId: ControlId,
    val l: Float,
    val t: Float,
    val w: Float,
    val h: Float,
    val shape: KeyShape = KeyShape.ROUND,
    val tone: KeyTone = KeyTone.DARK,
    val enabled: Boolean = true,
    val widgetKind: WidgetKind = WidgetKind.AUTO,
    val rotationDeg: Float = 0f,
    val scale: Float = 1f,
    val zIndex: Int = 0,
    val cloneOf: ControlId? = null,
    val knobTravel: KnobTravel = KnobTravel.LIMITED_0_100,
    val knobDegreesPerTick: Float = 8f,
    val haptic: SlotHaptic = SlotHaptic.FOLLOW,
    val role: ControlRole? = null,
    val skinSymbolId: String? = null,
    val hitPolygon: List<Float> = emptyList(),
)
