package com.galvidex.mobile.ui.keys

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.haptics.clock
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.sfx.scrollTick
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.LocalSkin
import kotlin.math.min

/**
 * Rotary dial knob. Drag to rotate; every [stepDegrees] of accumulated drag rotation fires
 * [onDelta] with the number of steps taken plus a clock tick. A tap fires [onClick]. The value
 * renders as a 0–100 readout.
 */
@Composable
fun KnobSeat(
    label: String,
    modifier: Modifier = Modifier,
    initialValue: Int? = null,
    onDelta: (Int) -> Unit,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    travel: KnobTravel = KnobTravel.CONTINUOUS,
    stepDegrees: Float = 8f,
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val hapticEngine = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    // NaN marks that no drag is in progress. onDrag computes no delta until onDragStart has stored
    // a start angle, and the end and cancel callbacks reset it to NaN.
    val lastAngle = remember { mutableFloatStateOf(Float.NaN) }
    val accum = remember { mutableFloatStateOf(0f) }
    val pressed = remember { mutableStateOf(false) }
    // remember has no key, so a later change to initialValue does not reset the knob. The value is
    // local state from then on.
    val localValue = remember { mutableIntStateOf(initialValue ?: 62) }

    // Drag rotation per emitted step, clamped to 2–30 degrees.
    val safeStep = stepDegrees.coerceIn(2f, 30f)
    // Drag angles are compared in radians. For example, the default 8 degrees gives about 0.1396
    // rad per step.
    val stepRad = (safeStep * Math.PI / 180.0).toFloat()
    val limitedTravel = travel == KnobTravel.LIMITED_0_100
    val accentColor = tokens.accent
    val flatFinish = tokens.finish == KeyFinish.FLAT

    // Limited travel shows the stored value clamped to 0–100. Continuous travel wraps it into 0–99
    // instead.
    val shownValue = if (limitedTravel) {
        localValue.intValue.coerceIn(0, 100)
    } else {
        (((localValue.intValue % 100) + 100) % 100)
    }
    // Maps 0–100 onto a 270-degree sweep. For example, 0 gives -135, 50 gives 0 (index mark
    // straight up) and 100 gives 135.
    val horizontalAngle = -135f + (shownValue / 100f) * 270f

    // Keyed on travel and safeStep so the detector restarts with the new limit and step size when
    // either changes.
    val editModifier = if (enabled) Modifier.pointerInput(travel, safeStep) {
        detectDragGestures(
            onDragStart = { startOffset ->
                pressed.value = true
                val radius = min(size.width, size.height).toFloat() / 2f
                lastAngle.floatValue = angleOf(startOffset, radius)
                accum.floatValue = 0f
            },
            onDragEnd = {
                pressed.value = false
                lastAngle.floatValue = Float.NaN
                accum.floatValue = 0f
            },
            onDragCancel = {
                pressed.value = false
                lastAngle.floatValue = Float.NaN
                accum.floatValue = 0f
            },
            onDrag = { change, _ ->
                change.consume()
                val radius = min(size.width, size.height) / 2f
                val nowAngle = angleOf(change.position, radius)
                val prevAngle = lastAngle.floatValue
                if (!prevAngle.isNaN()) {
                    // Unwrap across the ±π seam so a crossing counts as a small step.
                    var delta = nowAngle - prevAngle
                    if (delta > Math.PI) delta -= (2 * Math.PI).toFloat()
                    if (delta < -Math.PI) delta += (2 * Math.PI).toFloat()
                    // accum keeps the leftover angle between drag events, so slow motion still
                    // adds up to whole steps.
                    accum.floatValue += delta
                    var steps = 0
                    // These loops peel off every whole step in either direction. Afterwards accum
                    // stays strictly between -stepRad and stepRad, and one fast event can yield
                    // several steps.
                    while (accum.floatValue >= stepRad) {
                        accum.floatValue -= stepRad
                        steps += 1
                    }
                    while (accum.floatValue <= -stepRad) {
                        accum.floatValue += stepRad
                        steps -= 1
                    }
                    if (steps != 0) {
                        if (limitedTravel) {
                            // At a bound the clamp can absorb some or all of the steps. For
                            // example, at 98 with steps = 5 the value becomes 100 and stepsTaken
                            // is 2. At 100 with more positive steps, stepsTaken is 0 and no
                            // callback, haptic or sound fires.
                            val newValue = (localValue.intValue + steps).coerceIn(0, 100)
                            val stepsTaken = newValue - localValue.intValue
                            localValue.intValue = newValue
                            if (stepsTaken != 0) {
                                onDelta(stepsTaken)
                                clock(hapticEngine, view, slotHaptic)
                                scrollTick(sfx)
                            }
                        } else {
                            // Continuous travel lets the stored value grow past 0–100 in either
                            // direction. Only the readout wraps it.
                            localValue.intValue = localValue.intValue + steps
                            onDelta(steps)
                            clock(hapticEngine, view, slotHaptic)
                            scrollTick(sfx)
                        }
                    }
                }
                lastAngle.floatValue = nowAngle
            },
        )
    } else {
        Modifier
    }

    // A tap is detected separately from the drag handler. A tap fires onClick with a tap haptic
    // and key-down sound rather than the clock tick used for steps.
    val tapModifier = if (enabled && onClick != null) Modifier.pointerInput(Unit) {
        detectTapGestures(
            onTap = {
                onClick()
                tap(hapticEngine, view, slotHaptic)
                keyDown(sfx)
            },
        )
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .then(editModifier)
            .then(tapModifier),
        contentAlignment = Alignment.Center,
    ) {
        // The flat finish draws the seat, cap and index mark without shadows, gradients or the
        // pressed offset.
        if (flatFinish) {
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(tokens.wheelSeat),
            )
            // Rotating the whole cap with graphicsLayer carries the top-centre index mark around
            // to the current value angle.
            Box(
                Modifier
                    .fillMaxSize(0.78f)
                    .graphicsLayer { rotationZ = horizontalAngle }
                    .clip(CircleShape)
                    .background(tokens.wheelCap),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = sDp(14.dp))
                        .size(width = sDp(4.dp), height = sDp(22.dp))
                        .clip(RoundedCornerShape(sDp(2.dp)))
                        .background(accentColor),
                )
            }
            Text(
                text = shownValue.toString(),
                color = tokens.textPrimary,
                fontSize = sSp(13f),
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            // While a drag is active, the recess shifts down by a scaled 1dp.
            val pressOffset = if (pressed.value) sDp(1.dp) else 0.dp
            // Well recess.
            Box(
                Modifier
                    .fillMaxSize()
                    .offset(y = pressOffset)
                    .shadow(
                        elevation = 4.dp,
                        shape = CircleShape,
                        ambientColor = tokens.dropShadow,
                        spotColor = tokens.dropShadow,
                    )
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                tokens.wheelSeat,
                                tokens.groove.copy(alpha = 0.85f),
                                tokens.wheelSeat,
                            ),
                        ),
                    )
                    .drawBehind {
                        drawCircle(
                            Brush.verticalGradient(
                                listOf(Color.White.copy(alpha = 0.35f), Color.Transparent, Color.Black.copy(alpha = 0.22f)),
                            ),
                        )
                    },
            )
            // Raised dial face with an accent index mark.
            Box(
                Modifier
                    .fillMaxSize(0.78f)
                    .graphicsLayer { rotationZ = horizontalAngle }
                    .clip(CircleShape)
                    .background(faceBrush(tokens, KeyTone.LIGHT, pressed.value, false))
                    .drawBehind {
                        // This highlight is centred near the top of the face (18% of its height),
                        // so the light appears to come from above.
                        drawCircle(
                            Brush.radialGradient(
                                colors = listOf(Color.White.copy(alpha = 0.55f), Color.Transparent, Color.Black.copy(alpha = 0.22f)),
                                center = Offset(size.width * 0.5f, size.height * 0.18f),
                                radius = 0.75f * size.minDimension,
                            ),
                        )
                        drawCircle(
                            Brush.verticalGradient(
                                listOf(tokens.innerTop.copy(alpha = 0.5f), tokens.innerBottom.copy(alpha = 0.35f)),
                            ),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = sDp(12.dp))
                        .size(width = sDp(6.dp), height = sDp(21.dp))
                        .clip(RoundedCornerShape(sDp(3.dp)))
                        .background(accentColor),
                )
            }
            Text(
                text = shownValue.toString(),
                color = tokens.textMuted,
                fontSize = sSp(12f),
                fontWeight = FontWeight.Bold,
            )
        }
        // The label is drawn only for the non-flat finish. The flat finish shows just the numeric
        // readout.
        if (!flatFinish) {
            Text(
                text = label,
                color = tokens.textMuted,
                fontSize = sSp(10f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = sDp(4.dp)),
            )
        }
    }
}
