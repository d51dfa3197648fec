package com.galvidex.mobile.ui.keys

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.SkinTokens
import com.galvidex.mobile.ui.theme.contrastingCaptionColor

/**
 * Four-way pad in a circular well. Each press reports onDown and then onUp with the same arm's id,
 * chosen once where the finger first lands.
 */
@Composable
public fun CrossWell(
    upLabel: String,
    downLabel: String,
    leftLabel: String,
    rightLabel: String,
    modifier: Modifier = Modifier,
    ids: CrossArmIds = CrossArmIds.dpad,
    interactive: Boolean = true,
    onDown: (ControlId) -> Unit,
    onUp: (ControlId) -> Unit
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val ph = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    // The arm currently pressed, or null when nothing is held.
    val held = remember { mutableStateOf<ControlId?>(null) }
    BoxWithConstraints(
        modifier
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(
                        tokens.groove.copy(alpha = 0.55f),
                        tokens.bgBottom.copy(alpha = 0.9f)
                    )
                )
            )
            .drawBehind {
                // Drawn inside the circular clip, so only the inner half of the stroke's width
                // shows as a rim.
                drawCircle(
                    color = Color.Black.copy(alpha = 0.22f),
                    style = Stroke(width = 2.5f)
                )
                // Transparent at the centre and darkening toward the edge, which gives the well
                // its recessed shading.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.28f)
                        )
                    )
                )
            }
            .then(
                if (interactive) {
                    // Keyed on ids so the gesture handler restarts with the new ids when they
                    // change; otherwise armAt would keep resolving to the old ids.
                    Modifier.pointerInput(ids) {
                        detectTapGestures(
                            onPress = { offset ->
                                val arm = armAt(
                                    offset.x,
                                    offset.y,
                                    size.width.toFloat(),
                                    size.height.toFloat(),
                                    ids
                                )
                                held.value = arm
                                ph.press(view, slotHaptic)
                                sfx.playKeyDown()
                                onDown(arm)
                                tryAwaitRelease()
                                held.value = null
                                onUp(arm)
                            }
                        )
                    }
                } else {
                    // Without pointer input, held stays null, so no label is ever highlighted.
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Reading the held state here makes the labels recompose on every press and release.
        val heldNow = heldArm(held)
        // Each label sits inset 10% of the box's size from its own edge.
        CrossLabel(
            upLabel,
            heldNow == ids.up,
            Modifier.align(Alignment.TopCenter).padding(top = maxHeight * 0.1f),
            tokens
        )
        CrossLabel(
            downLabel,
            heldNow == ids.down,
            Modifier.align(Alignment.BottomCenter).padding(bottom = maxHeight * 0.1f),
            tokens
        )
        CrossLabel(
            leftLabel,
            heldNow == ids.left,
            Modifier.align(Alignment.CenterStart).padding(start = maxWidth * 0.1f),
            tokens
        )
        CrossLabel(
            rightLabel,
            heldNow == ids.right,
            Modifier.align(Alignment.CenterEnd).padding(end = maxWidth * 0.1f),
            tokens
        )
    }
}
@Composable
private fun CrossLabel(label: String, isHeld: Boolean, modifier: Modifier, tokens: SkinTokens) {
    Text(
        text = label,
        modifier = modifier,
        color = if (isHeld) {
            tokens.accent
        } else {
            contrastingCaptionColor(tokens.keyFill, Color.White.copy(alpha = 0.92f))
        },
        fontSize = sSp(11f),
        fontWeight = FontWeight.SemiBold
    )
}
// Picks the arm along whichever axis the point lies furthest from the centre.
private fun armAt(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    arms: CrossArmIds = CrossArmIds.dpad
): ControlId {
    val dx = x - w / 2f
    val dy = y - h / 2f
    // Ties, including a press at the exact centre, fall to the vertical axis, and the centre
    // itself resolves to down. Example: in a 100x100 box, a press at (90, 40) gives dx = 40 and dy
    // = -10, so the arm is right.
    return if (kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
        if (dx < 0) arms.left else arms.right
    } else {
        if (dy < 0) arms.up else arms.down
    }
}
private fun analogStickFloatA(s: MutableFloatState): Float = s.floatValue
private fun analogStickFloatB(s: MutableFloatState): Float = s.floatValue
private fun analogStickFlag(s: MutableState<Boolean>): Boolean = s.value
private fun setAnalogStickFlag(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun heldArm(s: MutableState<ControlId?>): ControlId? = s.value
private fun analogStickFloatC(s: MutableFloatState): Float = s.floatValue
