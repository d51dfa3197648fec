package com.galvidex.mobile.ui.keys

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.haptics.clock
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.sfx.keyUp
import com.galvidex.mobile.sfx.scrollTick
import com.galvidex.mobile.ui.symbols.KeyCaption
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.LocalBrandScale
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens
import com.galvidex.mobile.ui.theme.SkinTokens
import com.galvidex.mobile.ui.theme.captionInk
import com.galvidex.mobile.ui.theme.contrastingCaptionColor
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

// ─────────────────────────────────────────────────────────────────────────────
// Scaling helpers
// ─────────────────────────────────────────────────────────────────────────────

/** Returns a Dp value scaled by the current brand scale. */
@Composable
private fun sDp(value: Dp): Dp = value * LocalBrandScale.current

/** Returns an Sp value scaled by the current brand scale. */
@Composable
private fun sSp(value: Float): TextUnit = (value * LocalBrandScale.current).sp

/**
 * [RaisedKey] — a pressable, physical key face. FULLY skin-driven:
 *
 *  - **Finish** ([SkinTokens.finish]) sets how the face *reads*:
 *    HARD_FLAT/BRUTAL → a hard offset shadow drawn behind the face; FLAT →
 *    no elevation; any other finish → a soft drop-shadow lift.
 *  - **Caption** colours come from [captionInk] (tone-aware) unless the key is
 *    an accent key or pressed.
 *  - The face is filled by [faceBrush] and overlaid by [drawInsetFace].
 *  - **Press** shifts the unit down by [PanelTokens.pressShift]; a resting hard
 *    key sits offset by the skin's hard shadow offset.
 *  - [shape] sets the corner radius; [tone] feeds the face and caption colours.
 */
@Composable
fun RaisedKey(
    label: String,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
    bold: Boolean = true,
    small: Boolean = true,
    tone: KeyTone = KeyTone.LIGHT,
    shape: KeyShape = KeyShape.ROUND,
    forcedPressed: Boolean = false,
    accent: Boolean = false,
    interactive: Boolean = true,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    val t = LocalSkin.current
    val view = LocalView.current
    val haptic = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    val pressed = remember { mutableStateOf(false) }
    // && binds before ||, so a real touch counts only when interactive, while forcedPressed shows
    // the pressed look even on a non-interactive key.
    val down = pressed.value && interactive || forcedPressed

    val brutal = t.finish == KeyFinish.HARD_FLAT || t.finish == KeyFinish.BRUTAL
    val hardOff = sDp(t.hardShadowOffset)
    val press = sDp(PanelTokens.pressShift)
    val border = sDp(t.keyBorderWidth)

    val corner = cornerFor(t, shape)

    // ── Offset — pressed keys dip by pressShift; resting hard keys sit at the
    //    hard shadow offset ──
    val shiftX = if (brutal && !down) hardOff else 0.dp
    // Pressed takes precedence over the hard offset, e.g. with a 4dp offset and 2dp shift a hard
    // key rests at (4,4) and dips to (0,2).
    val shiftY = when {
        down -> press
        brutal -> hardOff
        else -> 0.dp
    }

    // ── Elevation per finish (when not pressed) ──
    val shadow = when {
        // A pressed key drops all elevation so it reads as pushed flat.
        down -> Modifier
        brutal -> Modifier.drawBehind {
            val o = hardOff.toPx()
            drawRoundRect(
                color = t.dropShadow.copy(alpha = 1f),
                topLeft = Offset(o, o),
                size = Size(size.width, size.height),
                cornerRadius = CornerRadius(corner.toPx())
            )
        }
        // Soft lift never goes below the scaled 4dp, even when dropY is smaller.
        t.finish != KeyFinish.FLAT -> Modifier.shadow(
            elevation = sDp(t.dropY).coerceAtLeast(sDp(4.dp)), shape = RoundedCornerShape(corner),
            ambientColor = t.dropShadow, spotColor = t.dropShadow
        )
        else -> Modifier
    }

    // Order matters: the offset moves the shadow with the face, and the shadow comes before clip
    // so it is not clipped away.
    val faceModifier = modifier
        .offset(shiftX, shiftY)
        .then(shadow)
        .clip(RoundedCornerShape(corner))
        .background(faceBrush(t, tone, down, accent))
        .then(if (border > 0.dp) Modifier.border(border, t.keyBorder, RoundedCornerShape(corner)) else Modifier)
        .drawBehind { drawInsetFace(t, corner, down) }
        .then(
            if (interactive) Modifier.pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        pressed.value = true; onDown()
                        haptic.tap(view, slotHaptic)
                        sfx.keyDown()
                        try {
                            awaitRelease()
                        } finally {
                            // Runs in finally so a cancelled gesture still clears the pressed
                            // state and still calls onUp, keeping onDown and onUp paired.
                            pressed.value = false; onUp()
                            sfx.keyUp()
                        }
                    }
                )
            } else Modifier
        )

    // Centered caption; colour follows accent, pressed state and tone.
    Box(modifier = faceModifier, contentAlignment = Alignment.Center) {
        val labelColor = when {
            // Accent colour wins over the pressed colour.
            accent -> t.accentOn
            down -> t.textMuted
            else -> t.captionInk(tone)
        }
        // Labels of two characters or fewer get 13 instead of 11.
        KeyCaption(label, subLabel, labelColor, bold, small, Modifier.padding(horizontal = sDp(4.dp), vertical = sDp(2.dp)),
            fontSize = if (label.length <= 2) sSp(13f) else sSp(11f))
    }
}

@Composable
fun GrooveFader(
    label: String,
    modifier: Modifier = Modifier,
    value: Int? = null,
    onDelta: (Int) -> Unit,
    onClick: (() -> Unit)? = null,
    interactive: Boolean = true,
    /** Travel mode: [KnobTravel.LIMITED_0_100] clamps the value, other modes wrap it. */
    travel: KnobTravel = KnobTravel.CONTINUOUS,
) {
    val skin = LocalSkin.current
    val view = LocalView.current
    val haptic = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    var accum by remember { mutableFloatStateOf(0f) }
    var pressed by remember { mutableStateOf(false) }
    // remember has no key, so value is read only on first composition and 48 stands in when it is
    // null. After that, steps follows the drags alone and a new value from the caller does not
    // move it.
    var steps by remember { mutableIntStateOf(value ?: 48) }
    val brandScale = LocalBrandScale.current
    val stepPx = 18f * brandScale
    val limited = travel == KnobTravel.LIMITED_0_100

    val r = sDp(skin.keyRadiusPill)
    val flat = skin.finish == KeyFinish.FLAT
    // Limited travel clamps to 1..100; otherwise the value wraps around within 1..99.
    val displayValue = if (limited) {
        steps.coerceIn(1, 100)
    } else {
        // Kotlin's % keeps the sign of the dividend, so 99 is added before the second % to keep
        // the result in 1..99. Steps 0 gives 99, steps 100 gives 1, and steps 48 stays 48.
        1 + (((steps - 1) % 99) + 99) % 99
    }
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val horizontal = maxWidth >= maxHeight
        val fullW = maxWidth
        val fullH = maxHeight
        // Maps 1..100 onto a 0..1 fill. 1 gives 0, 50 gives about 0.495, and 100 is capped to 99
        // so it gives exactly 1.
        val fill = (displayValue - 1).coerceAtLeast(0).coerceAtMost(99) / 99f
        val groove = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(if (flat) sDp(8.dp) else r))
            .background(skin.groove)
        val frame = if (flat) {
            Modifier
        } else {
            Modifier.drawBehind {
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.45f),
                            Color.Transparent,
                            Color.White.copy(alpha = 0.18f),
                        ),
                    ),
                    cornerRadius = CornerRadius(r.toPx()),
                )
            }
        }
        val gesture = if (interactive) {
            // Keyed on travel so the drag handler restarts and picks up the new limited flag when
            // the mode changes.
            Modifier.pointerInput(travel) {
                detectDragGestures(
                    onDragStart = { pressed = true },
                    onDragEnd = {
                        pressed = false
                        accum = 0f
                        sfx.keyUp()
                    },
                    onDragCancel = {
                        pressed = false
                        accum = 0f
                    },
                ) { change, drag ->
                    change.consume()
                    // Vertical: up = increase. Horizontal: right = increase.
                    if (horizontal) accum += drag.x else accum += -drag.y
                    // toInt truncates toward zero and the remainder stays in accum, so slow drags
                    // still add up. With stepPx 18, accum 40 gives step 2 and leaves 4.
                    val step = (accum / stepPx).toInt()
                    if (step != 0) {
                        // Under limited travel the delta is cut off at the ends. Steps 99 with
                        // step 3 gives delta 1, and steps 100 with any upward step gives 0, so no
                        // callback, haptic or sound fires.
                        val delta = if (limited) (steps + step).coerceIn(1, 100) - steps else step
                        // The whole step is taken out of accum even when the delta was cut off.
                        // Dragging past an end therefore builds no reserve that would have to be
                        // undone first.
                        accum -= step * stepPx
                        if (delta != 0) {
                            onDelta(delta)
                            steps += delta
                            haptic.clock(view, slotHaptic)
                            sfx.scrollTick()
                        }
                    }
                }
            }
        } else Modifier
        val tap = if (interactive && onClick != null) {
            Modifier.pointerInput(Unit) {
                detectTapGestures( onTap = {
                    onClick()
                    haptic.tap(view, slotHaptic)
                    sfx.keyDown()
                })
            }
        } else Modifier
        Box(modifier = groove.then(frame).then(gesture).then(tap)) {
            val levelColor = if (flat) skin.accent.copy(alpha = 0.55f) else skin.accent.copy(alpha = 0.35f)
            if (horizontal) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fill.coerceIn(0.02f, 1f))
                        .background(levelColor),
                )
            } else {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(fill.coerceIn(0.02f, 1f))
                        .background(levelColor),
                )
            }
            // Flat and soft finishes use a round thumb, the others a rounded rectangle.
            val round = flat || skin.finish == KeyFinish.RUBBER || skin.finish == KeyFinish.SAKURA ||
                skin.finish == KeyFinish.GLASS
            val thumbCorner = minOf(r, sDp(25.dp))
            val thumbShape = if (round) CircleShape else RoundedCornerShape(thumbCorner)
            val thumbW: androidx.compose.ui.unit.Dp
            val thumbH: androidx.compose.ui.unit.Dp
            if (flat) {
                thumbW = if (horizontal) fullH * 0.72f else fullW * 0.72f
                thumbH = thumbW
            } else if (!round) {
                thumbW = if (horizontal) fullW * 0.32f else fullW * 0.78f
                thumbH = fullH * (if (!horizontal) 0.36f else 0.78f)
            } else {
                thumbW = if (horizontal) {
                    // Round thumbs take the smaller of 1.55 times the track thickness and 22% of
                    // its length. A 300 by 40 track gives min(62, 66) = 62.
                    minOf(fullH * 1.55f, fullW * 0.22f)
                } else {
                    minOf(fullW * 1.55f, fullH * 0.35f)
                }
                thumbH = thumbW
            }
            // Travel is the track length minus the thumb size, so at fill 1 the far edge of the
            // thumb meets the end of the track. It floors at zero when the thumb is longer than
            // the track.
            val travelX = (fullW - thumbW).coerceAtLeast(0.dp)
            val travelY = (fullH - thumbH).coerceAtLeast(0.dp)
            val thumbPosition = if (horizontal) {
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(
                        x = travelX * fill,
                        y = if (pressed && !flat) sDp(1.dp) else 0.dp,
                    )
            } else {
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(
                        x = 0.dp,
                        y = travelY * (1f - fill) + (if (pressed && !flat) sDp(1.dp) else 0.dp),
                    )
            }
            val thumbShadow = if (flat) {
                Modifier
            } else {
                Modifier.shadow(
                    sDp(6.dp),
                    thumbShape,
                    ambientColor = skin.dropShadow,
                    spotColor = skin.dropShadow,
                )
            }
            val thumb = thumbPosition
                .size(thumbW, thumbH)
                .then(thumbShadow)
                .clip(thumbShape)
                .background(
                    if (flat) SolidColor(skin.keyFillLight)
                    else faceBrush(skin, KeyTone.LIGHT, pressed, false),
                )
            val thumbFace = if (flat) {
                Modifier
            } else {
                Modifier.drawBehind {
                    if (!round) {
                        drawInsetFace(skin, thumbCorner, pressed)
                    } else {
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.35f),
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.22f),
                                ),
                            ),
                        )
                    }
                }
            }
            Box(thumb.then(thumbFace))
            if (!flat) {
                Text(
                    label,
                    modifier = Modifier
                        .align(if (horizontal) Alignment.CenterStart else Alignment.TopCenter)
                        .padding(sDp(8.dp)),
                    color = skin.textPrimary.copy(alpha = 0.85f),
                    fontSize = sSp(10f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "$displayValue",
                modifier = Modifier
                    .align(if (horizontal) Alignment.CenterEnd else Alignment.BottomCenter)
                    .padding(sDp(8.dp)),
                color = skin.accent,
                fontWeight = FontWeight.Bold,
                fontSize = sSp(11f),
            )
        }
    }
}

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
                                hapticEngine.clock(view, slotHaptic)
                                sfx.scrollTick()
                            }
                        } else {
                            // Continuous travel lets the stored value grow past 0–100 in either
                            // direction. Only the readout wraps it.
                            localValue.intValue = localValue.intValue + steps
                            onDelta(steps)
                            hapticEngine.clock(view, slotHaptic)
                            sfx.scrollTick()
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
                hapticEngine.tap(view, slotHaptic)
                sfx.keyDown()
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

/**
 * Draws a circular stick whose knob follows the pointer. Positions reach onMove normalised to the
 * unit disc, with +y pointing down. Release or cancel snaps the knob back to the centre and calls
 * onRelease. A drag that moved less than 8% of the smaller side also counts as a click.
 */
@Composable
fun AnalogStick(
    label: String,
    modifier: Modifier = Modifier,
    onMove: (x: Float, y: Float) -> Unit,
    onRelease: () -> Unit,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val pingerHaptic = LocalPingerHaptic.current
    val haptic = LocalSlotHaptic.current
    val sfx = LocalPingerSfx.current

    var knobX by remember { mutableFloatStateOf(0f) }
    var knobY by remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    var totalMove by remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(
        modifier = modifier
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(
                        tokens.groove.copy(alpha = 0.6f),
                        tokens.bgBottom.copy(alpha = 0.95f),
                    ),
                ),
            )
            .border(1.5.dp, tokens.keyBorder.copy(alpha = 0.55f), CircleShape)
            .then(
                if (enabled) {
                    Modifier.pointerInput(Unit) {
                        // Each callback writes the remembered state, so the knob offset and colour
                        // recompose from the gesture.
                        detectDragGestures(
                            onDragStart = { _: Offset ->
                                dragging = true
                                totalMove = 0f
                            },
                            onDragEnd = {
                                // A press that barely moved counts as a tap.
                                val size = min(this.size.width, this.size.height).toFloat()
                                val wasTap = totalMove < size * 0.08f
                                knobX = 0f; knobY = 0f; dragging = false
                                onRelease()
                                if (wasTap && onClick != null) {
                                    // onClick runs after onRelease, so the stick is already
                                    // reported centred when the click arrives. Haptic and sound
                                    // feedback play only for taps.
                                    onClick()
                                    pingerHaptic.tap(view, haptic)
                                    sfx.keyDown()
                                }
                            },
                            onDragCancel = {
                                knobX = 0f; knobY = 0f; dragging = false
                                onRelease()
                            },
                            onDrag = { change: PointerInputChange, drag: Offset ->
                                change.consume()
                                totalMove += abs(drag.x) + abs(drag.y)
                                val radius = min(size.width, size.height) / 2f
                                val cx = size.width / 2f
                                val cy = size.height / 2f
                                var rx = ((change.position.x - cx) / radius).coerceIn(-1f, 1f)
                                var ry = ((change.position.y - cy) / radius).coerceIn(-1f, 1f)
                                // Clamp to the unit circle if we exited the corner.
                                val mag = kotlin.math.sqrt(rx * rx + ry * ry)
                                if (mag > 1f) { rx /= mag; ry /= mag }
                                knobX = rx; knobY = ry
                                onMove(rx, ry)
                            },
                        )
                    }
                } else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // On a square stick, the 0.28 maximum offset plus the knob's 0.21 radius reaches 0.49 of
        // the width, which stays inside the 0.5 outer radius.
        val knobRadius = this.maxWidth * 0.28f
        // The draggable knob.
        Box(
            modifier = Modifier
                .offset(x = knobRadius * knobX, y = knobRadius * knobY)
                .size(this.maxWidth * 0.42f)
                .clip(CircleShape)
                .background(
                    if (dragging) tokens.accent.copy(alpha = 0.9f)
                    else tokens.keyFillLight,
                )
                .border(1.dp, tokens.keyBorder.copy(alpha = 0.7f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (dragging) tokens.accentOn else tokens.textPrimary,
                fontSize = sSp(10f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Draws one branded key: a recessed well with a raised face, shadow, press handling and caption.
@Composable
fun WellKey(
    label: String,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
    bold: Boolean = true,
    compact: Boolean = true,
    tone: KeyTone = KeyTone.LIGHT,
    shape: KeyShape = KeyShape.ROUND,
    pressed: Boolean = false,
    accent: Boolean = false,
    enabled: Boolean = true,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val haptic = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    var press by remember { mutableStateOf(false) }
    // The caller's pressed flag shows the key as pressed even when disabled, but a touch only
    // counts while enabled.
    val active = (press && enabled) || pressed
    val corner = cornerFor(tokens, shape)
    // ROUND and WHEEL faces use 999.dp, which RoundedCornerShape caps at half the side, so they
    // become a pill or circle. Other faces take 85% of the well corner, e.g. 12.dp gives 10.2.dp,
    // to fit inside the well.
    val slot = if (shape == KeyShape.ROUND || shape == KeyShape.WHEEL) 999.dp else corner * 0.85f
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(corner))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFB6B4AF), Color(0xFFC5C3BE), Color(0xFFCFCDC8)),
                ),
            )
            .drawBehind {
                // Inset shading: dark at the top, light at the bottom
                drawRoundRect(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.32f), Color.Transparent, Color.White.copy(alpha = 0.55f)),
                    ),
                    cornerRadius = CornerRadius(corner.toPx()),
                )
            }
            .then(
                if (!enabled) {
                    // Disabled keys take no pointer input, so they give no callbacks, haptic or
                    // sound.
                    Modifier
                } else {
                    // Keyed to Unit, so the gesture loop is not restarted when the key recomposes.
                    Modifier.pointerInput(Unit) {
                        // tryAwaitRelease returns on both release and cancel, so press is cleared
                        // and onUp runs either way. onDown always runs before the haptic and
                        // sound.
                        detectTapGestures(
                            onPress = {
                                press = true
                                onDown()
                                haptic.tap(view, slotHaptic)
                                sfx.keyDown()
                                try {
                                    tryAwaitRelease()
                                } finally {
                                    press = false
                                    onUp()
                                    sfx.keyUp()
                                }
                            },
                        )
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Face
        Box(
            modifier = Modifier
                .fillMaxSize(0.78f)
                .offset(y = if (active) sDp(2.dp) else 0.dp)
                .then(
                    if (active) {
                        // The pressed face drops its shadow and moves down 2.dp, so it looks sunk
                        // into the well.
                        Modifier
                    } else {
                        Modifier.shadow(
                            elevation = 5.dp,
                            shape = RoundedCornerShape(slot),
                            ambientColor = tokens.dropShadow,
                            spotColor = tokens.dropShadow,
                        )
                    },
                )
                .clip(RoundedCornerShape(slot))
                .background(faceBrush(tokens, tone, active, accent))
                .drawBehind { drawInsetFace(tokens, slot, active) },
            contentAlignment = Alignment.Center,
        ) {
            // Accent ink takes priority over the pressed ink, so accent keys keep their caption
            // colour while held.
            val ink = when {
                accent -> tokens.accentOn
                active -> tokens.textMuted
                else -> tokens.captionInk(tone)
            }
            // Labels of one or two characters may not shrink below 13sp; longer labels may go down
            // to 11sp.
            KeyCaption(
                label = label,
                symbol = subLabel,
                color = ink,
                showSymbol = bold,
                showLabel = compact,
                modifier = Modifier.padding(horizontal = sDp(4.dp), vertical = sDp(2.dp)),
                fontSize = if (label.length <= 2) sSp(13f) else sSp(11f),
            )
        }
    }
}

/**
 * Brutal-style key with a solid drop shadow.
 * Raised: offset 4dp with the shadow drawn 4dp down-right. Pressed (when enabled): no offset, shadow hidden.
 */
@Composable
fun BrutalKey(
    title: String,
    subtitle: String = "",
    modifier: Modifier = Modifier,
    bgColor: Color = Color.White,
    fgColor: Color = Color(0xFF171614),
    enabled: Boolean = true,
    onDown: () -> Unit, onUp: () -> Unit,
) {
    val view: View = LocalView.current
    val haptic: HapticFeedbackHelper? = LocalPingerHaptic.current
    val sfx: KeySoundPlayer? = LocalPingerSfx.current
    val slotHaptic: SlotHaptic = LocalSlotHaptic.current
    var pressed by remember { mutableStateOf(false) }
    // Disabled keys always draw raised, even if pressed is still true from an earlier gesture.
    val activePressed = pressed && enabled
    // Raised, the face sits 4dp down-right and its shadow 8dp; pressed, the face moves to 0dp with
    // no shadow.
    val offset = if (activePressed) 0.dp else 4.dp

    var boxModifier = modifier
        .offset(x = offset, y = offset)
        .drawBehind {
            // Drawn before border and background, so the face paints over the overlapping part of
            // the shadow.
            if (!activePressed) {
                // Shadow rect offset down-right
                drawRoundRect(
                    color = Color(0xFF171614),
                    topLeft = Offset(4.dp.toPx(), 4.dp.toPx()),
                    size = Size(size.width, size.height),
                    cornerRadius = CornerRadius(0f),
                )
            }
        }
        .border(3.dp, Color(0xFF171614))
        .background(bgColor)

    // Disabled keys get no pointer input, so they fire no callbacks, haptics or sound.
    if (enabled) {
        // Keyed on Unit, the detector is not restarted when onDown or onUp change; it keeps the
        // lambdas seen when it started.
        boxModifier = boxModifier.pointerInput(Unit) {
            // Haptic and sound fire on touch-down. tryAwaitRelease returns on release or gesture
            // cancel, so onUp runs in both cases.
            detectTapGestures(
                onPress = {
                    pressed = true
                    onDown()
                    haptic.tap(view, slotHaptic)
                    sfx.keyDown()
                    try {
                        tryAwaitRelease()
                    } finally {
                        pressed = false
                        onUp()
                        sfx.keyUp()
                    }
                }
            )
        }
    }

    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                title,
                color = fgColor,
                fontSize = sSp(12f),
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // Blank subtitles are skipped, leaving the title alone in the column.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = fgColor.copy(alpha = 0.7f),
                    fontSize = sSp(9f),
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Light, horizontal pill-shaped raised key.
 */
@Composable
fun RubberPill(
    label: String,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
    enabled: Boolean = true,
    selected: Boolean = true,
    pressed: Boolean = false,
    highlighted: Boolean = true,
    onDown: () -> Unit,
    onUp: () -> Unit,
) = RaisedKey(
    label = label,
    modifier = modifier,
    subLabel = subLabel,
    bold = enabled,
    small = selected,
    tone = KeyTone.LIGHT,
    shape = KeyShape.PILL_H,
    forcedPressed = pressed,
    accent = false,
    interactive = highlighted,
    onDown = onDown,
    onUp = onUp,
)

/** Round mic key: shows a two-letter label, tints while pressed or lit, and fires onStart then onStop on tap. */
@Composable
fun MicKey(
    label: String,
    lit: Boolean,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val t = LocalSkin.current
    val view = LocalView.current
    val haptic = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    val pressed = remember { mutableStateOf(false) }
    val active = (pressed.value && interactive) || lit
    val border = t.keyBorder

    Box(
        modifier = modifier
            .clip(CircleShape)
            .then(if (active) Modifier.background(t.accent) else Modifier.background(
                Brush.verticalGradient(listOf(t.keyFillLight, t.keyFill))))
            .border(1.dp, border, CircleShape)
            .then(
                if (!interactive) Modifier
                else Modifier.pointerInput(Unit) {
                    detectTapGestures(
                        onPress = {
                            pressed.value = true
                            try {
                                tryAwaitRelease()
                            } finally {
                                pressed.value = false
                            }
                        },
                        onTap = {
                            haptic.tap(view, slotHaptic)
                            sfx.keyDown()
                            onStart(); onStop()
                        },
                    )
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Label glyph is hidden while the key is active.
            val body = if (active) t.accentOn else t.textPrimary
            Text(if (active) "" else if (label.take(2).isNotBlank()) label.take(2) else "",
                color = body, fontSize = sSp(14f), fontWeight = FontWeight.Bold)
            if (active) Text("", color = t.accentOn.copy(alpha = .75f), fontSize = sSp(9f))
        }
    }
}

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
    ids: CrossArmIds = CrossArmIds.Dpad,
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
                                ph.tap(view, slotHaptic)
                                sfx.keyDown()
                                onDown(arm)
                                try {
                                    tryAwaitRelease()
                                } finally {
                                    held.value = null
                                    onUp(arm)
                                    sfx.keyUp()
                                }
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
    arms: CrossArmIds = CrossArmIds.Dpad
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
private fun heldArm(s: MutableState<ControlId?>): ControlId? = s.value
