package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.KeyAction

/**
 * Определение клавиши полной клавиатуры с признаком модификатора.
 */
data class FullKeyDef(
    val id: String,
    val label: String,
    val width: Float = 1f,
    val action: KeyAction,
    val isModifier: Boolean = false
)
