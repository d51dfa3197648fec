/*
 * Pairs a layout slot and its widget kind with its on-screen bounds.
 */
package com.galvidex.mobile.ui

import androidx.compose.ui.geometry.Rect
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.WidgetKind

internal data class HitSlot(
	val slot: LayoutSlot,
	val kind: WidgetKind,
	val rect: Rect,
)
