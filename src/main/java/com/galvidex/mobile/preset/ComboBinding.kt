package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/** A control used together with a modifier control, bound to key actions. */
@Serializable
data class ComboBinding(
    val modifier: ControlId,
    val controlId: ControlId,
    val action: KeyAction? = null,
    val actionNegative: KeyAction? = null,
    val note: String = "",
) {
    /**
     * Depends only on the two controls, never on the bound actions or note.
     */
    fun displayName(): String = "${modifier.letterCode()}+${controlId.letterCode()}"
}
