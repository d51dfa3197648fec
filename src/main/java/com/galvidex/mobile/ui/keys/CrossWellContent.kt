/*
 * Draws a plus-shaped directional pad inside a BoxWithConstraints: two rounded, gradient-filled
 * boxes form the vertical and horizontal arms, and four labels sit at the top, bottom, start and
 * end edges. The skin's finish picks the arm colour, and the shared held state decides which arm's
 * label is highlighted. The instance is called like a composable with the surrounding constraints
 * scope, so arm sizes follow the space the caller gives it.
 */
package com.galvidex.mobile.ui.keys

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.SkinTokens

/**
 * held is read during composition, so setting it to another arm's id recomposes the labels.
 */
internal class CrossWellContent(
    private val skin: SkinTokens,
    private val upLabel: String,
    private val arms: CrossArmIds,
    private val downLabel: String,
    private val leftLabel: String,
    private val rightLabel: String,
    private val held: MutableState<ControlId?>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Arm thickness comes from the width and arm length from the height; for a 200×200 dp
        // area, vArm is 60 dp and hArm is 144 dp, giving a 60×144 vertical arm and a 144×60
        // horizontal one.
        val vArm = scope.maxWidth * 0.30f
        val hArm = scope.maxHeight * 0.72f
        // BRUTAL uses the accent colour, GLASS and RUBBER use the light key fill, and any other
        // finish uses a fixed dark tone.
        val armAccent = when (skin.finish) {
            KeyFinish.BRUTAL -> skin.accent
            KeyFinish.GLASS, KeyFinish.RUBBER -> skin.keyFillLight
            else -> Color(0xFF272625)
        }

        Box(
            Modifier
                .size(vArm, hArm)
                .drawBehind {
                    // The radius is converted to pixels inside the draw scope so it follows screen
                    // density; this arm shades from light at the top to dark at the bottom.
                    val arc = 14.dp.toPx()
                    drawPath(
                        Path().apply {
                            addRoundRect(
                                RoundRect(0f, 0f, size.width, size.height, CornerRadius(arc, arc)),
                            )
                        },
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.18f),
                                armAccent,
                                Color.Black.copy(alpha = 0.45f),
                            ),
                        ),
                    )
                },
        )
        Box(
            Modifier
                .size(hArm, vArm)
                .drawBehind {
                    // Tighter corners here, and both ends darken evenly around the accent.
                    val arc = 8.dp.toPx()
                    drawPath(
                        Path().apply {
                            addRoundRect(
                                RoundRect(0f, 0f, size.width, size.height, CornerRadius(arc, arc)),
                            )
                        },
                        Brush.horizontalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.35f),
                                armAccent,
                                Color.Black.copy(alpha = 0.35f),
                            ),
                        ),
                    )
                },
        )
        val exp = sDp(10.dp)
        // A label is highlighted only while held equals that arm's id.
        CrossLabel(upLabel, held.value == arms.up, labelMod(scope, exp, Alignment.TopCenter), skin)
        CrossLabel(downLabel, held.value == arms.down, labelMod(scope, exp, Alignment.BottomCenter), skin)
        CrossLabel(leftLabel, held.value == arms.left, labelMod(scope, exp, Alignment.CenterStart), skin)
        CrossLabel(rightLabel, held.value == arms.right, labelMod(scope, exp, Alignment.CenterEnd), skin)
    }

    /**
     * align is a BoxScope extension, so it is resolved through the passed scope; the label is then
     * inset from its edge by expected on every side.
     */
    private fun labelMod(
        scope: BoxWithConstraintsScope,
        expected: Dp,
        alignment: Alignment,
    ): Modifier = with(scope) { Modifier.align(alignment).padding(expected) }
}
