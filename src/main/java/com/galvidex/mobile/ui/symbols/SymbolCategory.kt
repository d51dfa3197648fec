/*
 * Serializable category; when decoding, zh may be absent and becomes empty.
 */
package com.galvidex.mobile.ui.symbols

import kotlinx.serialization.Serializable

@Serializable
data class SymbolCategory(
    val id: String,
    val zh: String = ""
)
