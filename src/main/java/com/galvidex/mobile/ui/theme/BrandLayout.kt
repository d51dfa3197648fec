/*
 * Fixed band fractions for the brand frame, with shortSide taken from the design height of 406 dp.
 */
package com.galvidex.mobile.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared brand-frame band fractions.
 */
object BrandLayout {
    val shortSide: Dp = BrandFrameSpec.DesignHeightDp.dp

    const val topBand = 0.12f
    const val leftGripEnd = 0.24f
    const val centerEnd = 0.76f
    const val midBand = 0.62f
    const val bottomBand = 0.26f
    /**
     * A rounded copy of 880/406 (about 2.1675), kept separately from BrandFrameSpec.aspect.
     */
    const val aspect = 2.167f
}
