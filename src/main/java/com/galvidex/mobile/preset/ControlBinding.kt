/*
 * Describes one control's serializable binding: optional key actions for positive, negative, click
 * and long-press input, plus an optional macro id, press mode and note.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * Only controlId lacks a default, so serialized data may omit every other field; a missing
 * longPressMs decodes as 420.
 */
@Serializable
data class ControlBinding(
    val controlId: ControlId,
    val action: KeyAction? = null,
    val actionNegative: KeyAction? = null,
    val actionClick: KeyAction? = null,
    val note: String = "",
    val macroId: String? = null,
    val pressMode: PressMode = PressMode.AUTO,
    val longPressAction: KeyAction? = null,
    val longPressMs: Int = 420,
)
