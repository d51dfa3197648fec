/*
 * Serializable symbol entry; only id must appear when decoding.
 */
package com.galvidex.mobile.ui.symbols

import kotlinx.serialization.Serializable

@Serializable
data class SymbolItem(
    val id: String,
    val zh: String = "",
    val en: String = "",
    val cat: String = "",
    val defaultKey: String? = null,
    val keywords: List<String> = emptyList()
)
