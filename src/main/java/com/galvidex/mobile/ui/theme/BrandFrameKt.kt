@file:JvmName("BrandFrameKt")

package com.galvidex.mobile.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min

/**
 * A brand-keret léptékszorzója; alapértéke 1.
 */
val LocalBrandScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * 880×406 design-doboz; a kisebb arány szerint léptékez, a maradék margót egyenlően osztja el.
 */
fun computeBrandFrame(
    availWidth: Dp,
    availHeight: Dp,
    designAspect: Float = BrandFrameSpec.aspect,
): BrandFrame {
    // The gutter per side is 2% of the shorter side, so on a wide screen both margins follow the
    // height. Example: 900×420 gives 8.4 per side.
    val gutter = min(availWidth, availHeight) * BrandFrameSpec.GutterFraction
    // Mindkét oldalon belső margót vonunk le, mielőtt a léptéket kiszámoljuk.
    val brandGutter = gutter * 2f
    // The 1 dp floor keeps the scale positive when the gutter would use up the whole side.
    val usableWidth = (availWidth - brandGutter).coerceAtLeast(1.dp)
    val usableHeight = (availHeight - brandGutter).coerceAtLeast(1.dp)
    val wR = usableWidth.value / BrandFrameSpec.DesignWidthDp
    val hR = usableHeight.value / BrandFrameSpec.DesignHeightDp
    // The smaller ratio keeps the whole 880×406 box inside. For 900×420: 883.2/880≈1.004 and
    // 403.2/406≈0.993, so scale≈0.993.
    val scale = minOf(wR, hR)
    val visW = Dp(BrandFrameSpec.DesignWidthDp * scale)
    val visH = Dp(BrandFrameSpec.DesignHeightDp * scale)
    // The offset centres the box within the full area, not the usable one. For 900×420: box
    // ≈873.9×403.2 and offsets ≈13.0 and 8.4.
    val rawOffsetX = (availWidth - visW) / 2f
    val rawOffsetY = (availHeight - visH) / 2f
    return BrandFrame(
        size = DpSize(visW, visH),
        scale = scale,
        // Negatív eltolás helyett 0: a keret nem csúszhat ki a képernyőről.
        offsetX = rawOffsetX.coerceAtLeast(0.dp),
        offsetY = rawOffsetY.coerceAtLeast(0.dp),
    )
}

/** Normalized 0‥100 × 0‥100 design slot helper — single source for the brand frame math. */
fun BrandFrame.slotRect(
    leftPct: Float,
    topPct: Float,
    widthPct: Float,
    heightPct: Float,
): Pair<DpOffset, DpSize> {
    // The returned offset is relative to the frame's corner and leaves out offsetX/offsetY.
    // Percentages outside 0..100 are not clamped.
    val sLeft = size.width * (leftPct / 100f)
    val sTop = size.height * (topPct / 100f)
    val sW = size.width * (widthPct / 100f)
    val sH = size.height * (heightPct / 100f)
    return DpOffset(sLeft, sTop) to DpSize(sW, sH)
}
