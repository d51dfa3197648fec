/*
 * Holds a skin's panel colors as hex strings, each with a default, and is serializable so a whole
 * token set can be stored or loaded at once.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class SkinPanelTokens(
    val bgTop: String = "#E0DEDA",
    val bgBottom: String = "#CECCC7",
    val textPrimary: String = "#2A2927",
    val textMuted: String = "#5A5751",
    val accent: String = "#E2531B",
    val panelFill: String = "#EFEDE9",
    val scrim: String = "#99000000",
)
