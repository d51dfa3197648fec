/*
 * One serializable preset; every field after name has a default, so encoded input may omit them
 * and still decode.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class Preset(
    val id: String,
    val name: String,
    val platform: Platform = Platform.WINDOWS,
    val appHint: String = "",
    val bindings: List<ControlBinding> = emptyList(),
    val combos: List<ComboBinding> = emptyList(),
    val macros: List<MacroDef> = emptyList()
)
