package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * Visual widget kind for items in a preset.
 */
@Serializable
enum class WidgetKind {
    /**
     * Serialized by constant name, so renaming an entry changes its stored form.
     */
    AUTO,
    RAISED_KEY,
    GROOVE_FADER,
    KNOB_SEAT,
    CROSS_WELL,
    CROSS_SKIP,
    TOOL_BLOCK,
    ROUND_KEY,
    BRUTAL_CARD,
    RUBBER_PILL,
    MIC_KEY,
    ANALOG_STICK,
}
