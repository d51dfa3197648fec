package com.galvidex.mobile.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/**
 * A viewportra számolt branding keret: a design-doboz mérete, léptéke és eltolása.
 */
data class BrandFrame(
    val size: DpSize,
    val scale: Float,
    val offsetX: Dp,
    val offsetY: Dp,
)
