/*
 * Serializable macro step pairing a key action with a delay that defaults to 80 when omitted.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class MacroStep(
    val action: KeyAction,
    val delayMs: Int = 80
)
