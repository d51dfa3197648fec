package com.galvidex.mobile.skin

import com.galvidex.mobile.ui.SpecMotion
import kotlinx.serialization.Serializable

/**
 * Serializable scroll texture description, converted to [SpecMotion.ScrollTexture] by [toScrollTexture].
 */
@Serializable
data class SpecScrollTextureDto(
    val trackTitle: String = "",
    val pitchPx: Float = 14f,
    val pxPerUnit: Float = 2f,
    val horizontal: Boolean = false,
    /** Rib bar color (css rgba). */
    val ribColor: String = "rgba(255,255,255,0.16)",
    val ribThickness: Float = 3f,
    /** Clamped to 0f..0.45f on conversion. */
    val insetRatio: Float = 0.2f,
    val showOnlyWhenMoved: Boolean = true,
    val overlayTitle: String = "__pinger_scroll_ribs",
    val sheet: String = "",
    /** First clip rect; -1f marks an unset value. */
    val clipL: Float = -1f,
    val clipT: Float = -1f,
    val clipW: Float = -1f,
    val clipH: Float = -1f,
    /** Rounded radius for the first clip. */
    val clipRx: Float = 0f,
    /** Second clip rect; -1f marks an unset value. */
    val clip2L: Float = -1f,
    val clip2T: Float = -1f,
    val clip2W: Float = -1f,
    val clip2H: Float = -1f,
    val clip2Rx: Float = 0f
) {
    /** Non-positive sizes and blank strings fall back to defaults; ratios and radii are clamped. */
    fun toScrollTexture(): SpecMotion.ScrollTexture = SpecMotion.ScrollTexture(
        trackTitle = trackTitle,
        pitchPx = pitchPx.takeIf { it > 0f } ?: 14f,
        pxPerUnit = pxPerUnit,
        horizontal = horizontal,
        ribColor = ribColor.ifBlank { "rgba(255,255,255,0.16)" },
        ribThickness = ribThickness.takeIf { it > 0f } ?: 3f,
        insetRatio = insetRatio.coerceIn(0f, 0.45f),
        showOnlyWhenMoved = showOnlyWhenMoved,
        overlayTitle = overlayTitle.ifBlank { "__pinger_scroll_ribs" },
        sheet = sheet.trim().trimStart('/'),
        clipL = clipL,
        clipT = clipT,
        clipW = clipW,
        clipH = clipH,
        clipRx = clipRx.coerceAtLeast(0f),
        clip2L = clip2L,
        clip2T = clip2T,
        clip2W = clip2W,
        clip2H = clip2H,
        clip2Rx = clip2Rx.coerceAtLeast(0f)
    )
}
