/*
 * Serializable catalog of symbol categories and items; missing lists decode as empty.
 */
package com.galvidex.mobile.ui.symbols

import kotlinx.serialization.Serializable

@Serializable
data class SymbolCatalog(
    val categories: List<SymbolCategory> = emptyList(),
    val symbols: List<SymbolItem> = emptyList()
)
