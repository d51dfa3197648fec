/*
 * Serializable macro definition with three step lists, each decoding as an empty list when its key
 * is absent from the input.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
internal data class MacroDefSurrogate(
    val id: String,
    val name: String,
    val pressSteps: List<MacroStep> = emptyList(),
    val releaseSteps: List<MacroStep> = emptyList(),
    val steps: List<MacroStep> = emptyList()
)
