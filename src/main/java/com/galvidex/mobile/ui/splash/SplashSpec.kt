/*
 * Collects the splash screen's fixed values in one object: unitless geometry ratios, timing
 * values, four tick ramp colors, a demo progress value and two color palettes. Nothing here
 * computes or changes at runtime. Other code reads these members directly, and the dark and light
 * palettes share one Palette shape so either can be passed where the other is expected.
 */
package com.galvidex.mobile.ui.splash

import androidx.compose.ui.graphics.Color

object SplashSpec {
    const val tickCount = 11

    /**
     * Every geometry ratio is a plain Float with no unit attached; legOverlap is 1f, and every
     * other ratio is below 1.
     */
    const val legW         = 0.238411f
    const val stemW        = 0.582781f
    const val glyphW       = 0.943953f
    const val bowlR        = 0.417219f
    const val knobRatio    = 0.825f
    const val barW         = 0.164f
    const val barR         = 0.091f
    const val barH         = 0.509f
    const val barInset     = 0.0945f
    const val legOverlap   = 1f
    const val tickR        = 0.855f
    const val tickDot      = 0.0419f

    /**
     * The timing values share one unit; tickStart is the only negative one.
     */
    const val staticHold   = 120f
    const val ringIn       = 120f
    const val ringInDur    = 180f
    const val statusIn     = 420f
    const val statusInDur  = 200f
    const val statusSwap   = 300f
    const val tickStart    = -60f
    const val tickFirst    = 260f
    const val tickStep     = 30f
    const val tickRamp     = 760f
    const val cascadeStart = 60f
    const val cascadeDur   = 260f
    const val barStart     = 220f
    const val barDur       = 300f
    const val barDeg       = 30f
    const val exitStart    = 900f
    const val exitDur      = 300f
    /**
     * This is a val rather than a const because Color is not a primitive or String; all four
     * colors are opaque, with alpha byte FF.
     */
    val tickRampColors = listOf(
        Color(0xFFFF8442),
        Color(0xFFF87232),
        Color(0xFFEE6A24),
        Color(0xFFE8611F),
    )
    const val demoProgress = 0.36f

    /**
     * A plain class, not a data class, so it gets no generated equals, copy or component
     * functions.
     */
    class Palette(
        val bg: Color, val mark: Color, val word: Color, val status: Color,
        val knobTop: Color, val knobBottom: Color, val bar: Color,
        val rim: Color, val bounce: Color, val tickOff: Color,
        val glowAmbient: Color, val glowLocal: Color,
    )

    /**
     * Of the twelve colors, rim, bounce, tickOff, glowAmbient and glowLocal carry alpha below FF;
     * the rest are opaque.
     */
    val dark = Palette(
        bg = Color(0xFF121110),
        mark = Color(0xFFFFF9F0),
        word = Color(0xFFEFE6D7),
        status = Color(0xFF8C8375),
        knobTop = Color(0xFF050505),
        knobBottom = Color(0xFF211F1A),
        bar = Color(0xFFFCF8F0),
        rim = Color(0x24FFAE75),
        bounce = Color(0x33EE782D),
        tickOff = Color(0x4DF5E6D2),
        glowAmbient = Color(0x2EF26B29),
        glowLocal = Color(0x1AFF8C47),
    )

    /**
     * Uses the same knobTop, knobBottom and bar colors as dark, and gives every translucent entry
     * a lower alpha than its dark counterpart, for example rim at 1F against 24.
     */
    val light = Palette(
        bg = Color(0xFFFBF7F0),
        mark = Color(0xFFDA5316),
        word = Color(0xFF211C16),
        status = Color(0xFF8C7663),
        knobTop = Color(0xFF050505),
        knobBottom = Color(0xFF211F1A),
        bar = Color(0xFFFCF8F0),
        rim = Color(0x1FFFAE75),
        bounce = Color(0x1CEE782D),
        tickOff = Color(0x2E403024),
        glowAmbient = Color(0x1AF26B29),
        glowLocal = Color(0x12FF8C47),
    )
}
