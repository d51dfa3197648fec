package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * Description of the action emitted when a key is pressed.
 */
@Serializable
data class KeyAction(
    val modifiers: List<ModifierKey> = emptyList(),
    val keys: List<Int>           = emptyList(),
    val label: String             = "",
    /** Text typed literally, e.g. "Good luck", ":fire:", "🦊" */
    val injectText: String?       = null,
    /** Press Enter after injecting text */
    val submitAfter: Boolean      = false,
    val symbolId: String?         = null,
)
