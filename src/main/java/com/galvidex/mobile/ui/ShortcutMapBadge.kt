/*
 * A control's badge placement, size and stacking order on the shortcut map.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.ControlId

internal data class ShortcutMapBadge(
    val controlId: ControlId,
    val l: Float,
    val t: Float,
    val w: Float,
    val h: Float,
    val zIndex: Int,
)
