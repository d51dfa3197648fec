package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.KeyAction

/**
 * File-private, so only code in CalcKey.kt can create or read these keys.
 */
private data class CalcKey(
    val id: String,
    val label: String,
    val action: KeyAction,
    val span: Int = 1,
    val accent: Boolean = false
)
