package com.galvidex.mobile.ui.keys

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.LocalBrandScale
import com.galvidex.mobile.ui.theme.LocalSkin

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
                        haptic.perform(view, KEY_UP)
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
                            haptic.perform(view, StepHaptic)
                            sfx.play(KeySoundPlayer.KeyType.FADER)
                            slotHaptic.onEdit()
                        }
                    }
                }
            }
        } else Modifier
        val tap = if (interactive && onClick != null) {
            Modifier.pointerInput(Unit) {
                detectTapGestures( onTap = { onClick() })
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
                        .align(Alignment.TopCenter)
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
                        y = travelY * fill + (if (pressed && !flat) sDp(1.dp) else 0.dp),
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
                        drawInsetFace(this, skin, thumbCorner, pressed)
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
