package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.KeyAction

/**
 * Internal, so the rows in CalcNumpadScreen.kt can create and read these keys.
 */
internal data class CalcKey(
    val id: String,
    val label: String,
    val action: KeyAction,
    val span: Int = 1,
    val accent: Boolean = false
)
