package com.galvidex.mobile.ui.insets

import androidx.compose.ui.unit.Dp

/**
 * Padding for each edge.
 */
data class PadSafeInsets(
    val left: Dp,
    val top: Dp,
    val right: Dp,
    val bottom: Dp,
)
