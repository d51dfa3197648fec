/*
 * Describes one catalog key variant and turns it into a LayoutSlot sized by wPct and hPct.
 */
package com.galvidex.mobile.ui.keys

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.ControlRole
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.WidgetKind
import com.galvidex.mobile.preset.controlRole

/** A key / knob prototype variant. */
data class KeyPrototype(
    val id: String,
    val titleRes: Int,
    val widgetKind: WidgetKind,
    val shape: KeyShape,
    val tone: KeyTone = KeyTone.LIGHT,
    val wPct: Float,
    val hPct: Float,
    val previewW: Float = 56f,
    val previewH: Float = 56f,
    val role: ControlRole? = null
) {
    /**
     * The zeros and the true flag are fixed, so slots from one prototype differ only by controlId.
     */
    fun toSlot(controlId: ControlId = ControlId.E1): LayoutSlot =
        LayoutSlot(controlId, 0f, 0f, wPct, hPct, shape, tone, true, widgetKind)

    /**
     * An explicit role wins; otherwise the role is read from a slot built with the default control
     * id E1.
     */
    fun resolvedRole(): ControlRole = role ?: toSlot().controlRole()
}
