package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * PhoneLayout — the practical-phone layout asset: a named set of slots keyed by `ControlId`,
 * authored against a 19.5:9 canvas.
 */
@Serializable
data class PhoneLayout(
    val version: Int = 1,
    val name: String = "bc-phone-layout",
    /** Aspect ratio of the layout canvas, e.g. "19.5:9". */
    val aspect: String = "19.5:9",
    val updatedAt: String = "",
    val slots: List<LayoutSlot> = emptyList(),
    /** True when the user has edited this layout. */
    val userEdited: Boolean = false,
) {
    fun enabledSlots(): List<LayoutSlot> = slots.filter { it.enabled }

    /**
     * True when the layout was user-edited or any slot is rotated or scaled.
     */
    fun needsWidgetPad(): Boolean =
        userEdited || slots.any { it.rotationDeg != 0f || it.scale != 1f }

    /**
     * Layouts older than version 10: [KnobTravel.LIMITED_0_100] for groove-fader-like slots;
     * [KnobTravel.CONTINUOUS] for [WidgetKind.KNOB_SEAT] and [KeyShape.WHEEL] slots.
     * The result is stamped as version 10.
     */
    fun migrateKnobTravelIfNeeded(): PhoneLayout {
        // The migrated copy is stamped 10, so a layout is migrated once at most.
        if (version >= 10) return this
        val migrated = slots.map { slot ->
            when {
                // Groove-fader-like is checked first, so such a slot gets LIMITED_0_100 even when
                // it is also a knob seat or wheel.
                slot.isGrooveFaderLike() ->
                    slot.copy(knobTravel = KnobTravel.LIMITED_0_100)
                slot.widgetKind == WidgetKind.KNOB_SEAT || slot.shape == KeyShape.WHEEL ->
                    slot.copy(knobTravel = KnobTravel.CONTINUOUS)
                else -> slot
            }
        }
        return copy(version = 10, slots = migrated)
    }

    /**
     * Enabled slots plus the arm controls implied by [WidgetKind.CROSS_WELL] anchors.
     *
     * [WidgetKind.CROSS_SKIP] slots and slots with w/h < [minSize] are skipped.
     *
     * Entries of [ControlId.PAD_CONTROLS] come first, in that list's order; the rest follow
     * in the order they were found.
     */
    fun bindingControlIds(minSize: Float = 0.5f): List<ControlId> {
        // A linked set drops repeated ids, for example two slots sharing an id or arms overlapping
        // another slot's id, while keeping first-found order for the tail of the result.
        val realized = linkedSetOf<ControlId>()
        for (slot in enabledSlots()) {
            if (slot.widgetKind == WidgetKind.CROSS_SKIP) continue
            // A side exactly equal to minSize is kept.
            if (slot.w < minSize || slot.h < minSize) continue
            when (slot.widgetKind) {
                // The well's own id is never added, only its arm ids.
                WidgetKind.CROSS_WELL -> realized += crossArmControlIds(slot.controlId)
                else -> realized += slot.controlId
            }
        }
        val padControls = ControlId.PAD_CONTROLS
        // Pad controls come out in PAD_CONTROLS order whatever order they were found in; pad
        // controls never found are left out.
        val padFirst = padControls.filter { it in realized }
        val rest = realized.filter { it !in padControls }
        return padFirst + rest
    }
}
