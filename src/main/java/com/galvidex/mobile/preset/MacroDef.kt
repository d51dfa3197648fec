/*
 * Defines a macro as separate press and release step lists, serialized through MacroDefSerializer
 * so older single-list data still loads.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable(with = MacroDefSerializer::class)
data class MacroDef(
    val id: String,
    val name: String,
    val pressSteps: List<MacroStep> = emptyList(),
    val releaseSteps: List<MacroStep> = emptyList(),
) {
    /** Alias for the legacy `steps` field. */
    val steps: List<MacroStep> get() = pressSteps
}
