/*
 * Holds the 880 by 406 design box that computeBrandFrame scales to the screen; aspect is its
 * default ratio.
 */
package com.galvidex.mobile.ui.theme

/**
 * A brand-keret design-méretei és arányai.
 */
object BrandFrameSpec {
    const val DesignWidthDp: Float = 880f
    const val DesignHeightDp: Float = 406f
    /**
     * Each side's gutter is this fraction of the shorter available side, for example 8 dp on a 400
     * dp side.
     */
    const val GutterFraction: Float = 0.02f

    val aspect: Float = DesignWidthDp / DesignHeightDp

    const val LayoutPctMin: Float = -40f
    const val LayoutPctMax: Float = 130f
}
