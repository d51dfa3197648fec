package com.galvidex.mobile.ui.keys

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.SkinTokens
import kotlin.math.atan2

// Round keys are fully rounded (999.dp) unless the finish uses block corners.
@Composable
private fun cornerFor(tokens: SkinTokens, shape: KeyShape): Dp = when (shape) {
    KeyShape.ROUND, KeyShape.WHEEL ->
        if (tokens.finish == KeyFinish.BRUTAL || tokens.finish == KeyFinish.HARD_FLAT) {
            sDp(tokens.keyRadiusBlock)
        } else {
            999.dp
        }
    KeyShape.PILL_H, KeyShape.PILL_V -> sDp(tokens.keyRadiusPill)
}

private fun faceBrush(skin: SkinTokens, tone: KeyTone, active: Boolean, accentFill: Boolean): Brush =
    when {
        // Pressed wins over accent and finish; two identical stops give a solid fill while still
        // returning a Brush.
        active -> Brush.verticalGradient(listOf(skin.keyFillPressed, skin.keyFillPressed))
        // Only reached when not pressed, so pressed accent keys use the pressed fill.
        accentFill -> Brush.verticalGradient(listOf(skin.accent, skin.accent.copy(alpha = 0.92f)))
        else -> when (skin.finish) {
            KeyFinish.GLASS -> Brush.verticalGradient(listOf(skin.keyFillLight, skin.keyFill))
            KeyFinish.GRADIENT, KeyFinish.SAKURA, KeyFinish.RUBBER ->
                Brush.verticalGradient(
                    if (tone == KeyTone.LIGHT) skin.keyGradient
                    else skin.keyGradient.map { it.copy(alpha = 0.92f) },
                )
            else ->
                Brush.verticalGradient(listOf(if (tone == KeyTone.LIGHT) skin.keyFillLight else skin.keyFill, skin.keyFill))
        }
    }

private fun DrawScope.drawInsetFace(skin: SkinTokens, corner: Dp, active: Boolean) {
    // These finishes get no inset overlay at all, not even the pressed darkening.
    if (skin.finish == KeyFinish.HARD_FLAT || skin.finish == KeyFinish.PAPER || skin.finish == KeyFinish.FLAT) return
    val radius = CornerRadius(corner.toPx())
    if (active) {
        // Pressed: flat dark face, no inset gradient.
        drawRoundRect(color = Color.Black.copy(alpha = 0.28f), cornerRadius = radius)
        // Stop here so the inset gradient is never drawn over the pressed overlay.
        return
    }
    // Skip the gradient when both inner colors are near transparent (alpha at most 0.01), since it
    // would barely show.
    if (skin.innerTop.alpha <= 0.01f && skin.innerBottom.alpha <= 0.01f) return
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(skin.innerTop, Color.Transparent, skin.innerBottom)),
        cornerRadius = radius,
    )
}

// Angle in radians of [pos] around the point (center, center).
private fun angleOf(pos: Offset, center: Float): Float =
    atan2(pos.y - center, pos.x - center)
