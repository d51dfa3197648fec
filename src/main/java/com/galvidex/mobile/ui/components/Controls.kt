/*
 * Draws skinned push keys, rotary wheels and drag strips in Compose. All of them read the current
 * skin from LocalSkin and play a haptic and a sound through the composition-local helpers.
 * AppleKey reports press and release through onDown and onUp. AppleWheel and AppleStrip turn drag
 * motion into whole step counts through a signed accumulator that carries leftover sub-step motion
 * between drag events, and they call onDelta only when the count is nonzero. The wrapper
 * composables set sizes, tones and captions and forward their callbacks. The private helpers at
 * the end give the corner radius, hard offset, face brush, shadow and inner shading for all three
 * controls.
 */
package com.galvidex.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.haptics.clock
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.sfx.keyTap
import com.galvidex.mobile.sfx.scrollTick
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens
import com.galvidex.mobile.ui.theme.SkinTokens
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.min

/**
 * A single push key. It looks pressed while either its own touch state or the caller's active flag
 * is true, so a key held from outside draws pressed without a touch. onDown fires when the touch
 * goes down, and onUp fires once when that press ends.
 */
@Composable
fun AppleKey(
    label: String,
    modifier: Modifier = Modifier,
    tone: KeyTone = KeyTone.DARK,
    shape: KeyShape = KeyShape.ROUND,
    active: Boolean = false,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    val skin = LocalSkin.current
    val hapticView = LocalView.current
    val hapticHelper = LocalPingerHaptic.current
    val hapticPlayer = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    // Only the gesture below writes this flag, and remember keeps it across recompositions.
    var pressed by remember { mutableStateOf(false) }
    // The gesture below outlives single compositions, so it calls the latest callbacks.
    val currentOnDown by rememberUpdatedState(onDown)
    val currentOnUp by rememberUpdatedState(onUp)
    val down = pressed || active
    val corner = keyCorner(skin, shape)
    // For HARD_FLAT and BRUTAL finishes, an up key sits shifted right and down by the skin's
    // hardShadowOffset and a pressed key snaps back to x = 0 with a y shift of
    // PanelTokens.pressShift. For example, a 4dp offset gives (4dp, 4dp) up and (0, pressShift)
    // down. Other finishes give 0, so only the press shift moves the key.
    val offset = if (down) 0.dp else hardOffset(skin)
    val pressShift = if (down) PanelTokens.pressShift else hardOffset(skin)
    // At most three characters are kept, and both the drawn text and the accessibility description
    // use this shortened label.
    val keyLabel = label.take(3)

    val fillBrush = keyFaceBrush(skin, tone, down)

    val textColor = if (down) skin.textMuted else skin.textPrimary

    // The order of modifiers matters here. The offset and the unclipped shadow come before clip,
    // so the shadow can fall outside the rounded shape. The background, border and inner shading
    // after clip stay inside it.
    Box(
        modifier = modifier
            .semantics { contentDescription = keyLabel }
            .offset(x = offset, y = pressShift)
            .then(keyShadow(skin, corner, down))
            .clip(RoundedCornerShape(corner))
            .background(fillBrush)
            .then(
                when {
                    // A zero border width means the skin has no key outline, so no border modifier
                    // is added at all.
                    skin.keyBorderWidth > 0.dp ->
                        Modifier.border(
                            width = skin.keyBorderWidth,
                            color = skin.keyBorder,
                            shape = RoundedCornerShape(corner),
                        )
                    else -> Modifier
                },
            )
            .drawBehind { drawKeyInner(skin, corner, down) }
            .pointerInput(Unit) {
                // The haptic and the click sound play before currentOnDown, so the feedback comes
                // first even if the callback is slow.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        hapticHelper.tap(hapticView, slotHaptic)
                        hapticPlayer.keyTap()
                        currentOnDown()
                        try {
                            // awaitRelease throws when the press is cancelled rather than
                            // released. The finally block still clears pressed and calls onUp, so
                            // every onDown gets a matching onUp.
                            awaitRelease()
                        } finally {
                            pressed = false
                            currentOnUp()
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The label stays on one line and ends in an ellipsis if it is wider than the key minus
        // 4dp of padding on each side.
        Text(
            text = keyLabel,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** 滚轮：拖动转盘调节数值，点按触发 onClick。 */
@Composable
fun AppleWheel(
    label: String,
    modifier: Modifier = Modifier,
    onDelta: (Int) -> Unit,
    onClick: (() -> Unit)? = null,
) {
    val skin = LocalSkin.current
    val hapticView = LocalView.current
    val hapticHelper = LocalPingerHaptic.current
    val hapticPlayer = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current

    // NaN means there is no reference angle yet. onDrag computes no steps until drag start has
    // stored an angle, and drag end and cancel put NaN back.
    var lastAngle by remember { mutableFloatStateOf(Float.NaN) }
    // Holds the signed radians turned that have not yet become whole steps.
    var accum by remember { mutableFloatStateOf(0f) }
    var pressed by remember { mutableStateOf(false) }
    // The gestures below outlive single compositions, so they call the latest callbacks.
    val currentOnDelta by rememberUpdatedState(onDelta)
    val currentOnClick by rememberUpdatedState(onClick)
    // One step is a 45th of a turn, 8 degrees or about 0.1396 rad, so a full circle gives 45
    // steps.
    val stepRad = (2.0 * PI / 45.0).toFloat()
    val keyLabel = label.take(3)

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                // Angles are measured around the point (min/2, min/2) in pixels. On a square box
                // this is the centre; on a non-square box it is the centre of the top-left square.
                detectDragGestures(
                    onDragStart = { start ->
                        pressed = true
                        val center = min(size.width, size.height) / 2f
                        lastAngle = angleOf(start, center)
                        accum = 0f
                    },
                    onDragEnd = {
                        pressed = false
                        lastAngle = Float.NaN
                        accum = 0f
                    },
                    onDragCancel = {
                        pressed = false
                        lastAngle = Float.NaN
                        accum = 0f
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val center = min(size.width, size.height) / 2f
                        val ang = angleOf(change.position, center)
                        if (!lastAngle.isNaN()) {
                            // atan2 gives values in (-π, π], so passing the left axis would jump
                            // by almost 2π. The two corrections turn that jump back into the short
                            // way round. For example, a last angle of 3.1 and a new angle of -3.1
                            // give -6.2, and adding 2π leaves about 0.083 rad.
                            var delta = ang - lastAngle
                            if (delta > PI) delta -= (2f * PI).toFloat()
                            if (delta < -PI) delta += (2f * PI).toFloat()
                            accum += delta
                            var steps = 0
                            // Whole steps are taken out in either direction and less than one step
                            // is left for the next event. For example, accum = 0.30 rad gives 2
                            // steps and leaves about 0.021 rad. In screen coordinates, with y
                            // pointing down, a clockwise turn counts as positive.
                            while (accum >= stepRad) {
                                accum -= stepRad
                                steps++
                            }
                            while (accum <= -stepRad) {
                                accum += stepRad
                                steps--
                            }
                            // Each drag event makes at most one callback, one haptic and one
                            // sound. A fast turn reports a larger count rather than calling
                            // several times.
                            if (steps != 0) {
                                currentOnDelta(steps)
                                hapticHelper.clock(hapticView, slotHaptic)
                                hapticPlayer.scrollTick()
                            }
                        }
                        lastAngle = ang
                    },
                )
            }
            .then(
                if (onClick != null) {
                    // Whether the tap detector exists depends on onClick at composition. The call
                    // itself goes through currentOnClick, so a changed non-null lambda is used
                    // without restarting the detector.
                    Modifier.pointerInput(Unit) {
                        detectTapGestures(
                            onTap = {
                                currentOnClick?.invoke()
                                hapticHelper.tap(hapticView, slotHaptic)
                                hapticPlayer.keyTap()
                            },
                        )
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The seat fills the whole box and drops 1dp while dragging. Passing 999.dp to keyShadow
        // makes the shadow shape round, to match the circle clip.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = if (pressed) 1.dp else 0.dp)
                .then(keyShadow(skin, 999.dp, pressed))
                .clip(CircleShape)
                .background(skin.wheelSeat)
                .then(
                    when {
                        skin.keyBorderWidth > 0.dp ->
                            Modifier.border(skin.keyBorderWidth, skin.keyBorder, CircleShape)
                        else -> Modifier
                    },
                ),
        )

        // The cap covers 78% of the box, so the seat shows as a ring around it. The top colour of
        // its gradient switches to the pressed fill while dragging.
        Box(
            modifier = Modifier
                .fillMaxSize(0.78f)
                .clip(CircleShape)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            if (pressed) skin.keyFillPressed else skin.wheelCap,
                            skin.keyFillPressed.copy(alpha = 0.92f),
                        ),
                    ),
                )
                .drawBehind {
                    // This shading is drawn only when either inner skin colour is visible at all.
                    // When it is drawn, it uses the fixed alphas 0.45 and 0.28 rather than the
                    // skin's own alphas.
                    if (skin.innerTop.alpha > 0f || skin.innerBottom.alpha > 0f) {
                        drawCircle(
                            brush = Brush.verticalGradient(
                                listOf(
                                    skin.innerTop.copy(alpha = 0.45f),
                                    skin.innerBottom.copy(alpha = 0.28f),
                                ),
                            ),
                        )
                    }
                    // A faint 1.5px ring in the text colour marks the edge of the cap.
                    drawCircle(
                        color = skin.textPrimary.copy(alpha = 0.08f),
                        style = Stroke(width = 1.5f),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The needle is drawn at a fixed position at the top of the cap and is not rotated by
            // the drag. Only its opacity changes while pressed.
            val needle = if (pressed) skin.needle else skin.needle.copy(alpha = 0.85f)
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 12.dp)
                    .size(5.dp, 20.dp)
                    .clip(RoundedCornerShape(2.5.dp))
                    .background(needle),
            )
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(needle.copy(alpha = 0.9f)),
            )
        }

        // The three-character label sits at the bottom of the seat, below the cap.
        Text(
            text = keyLabel,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 6.dp),
            color = skin.textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/** 滚动条：与 AppleKey 同款面漆与质感，部分质感下显示为凹槽加滑块。 */
@Composable
fun AppleStrip(
    label: String,
    modifier: Modifier = Modifier,
    tone: KeyTone = KeyTone.LIGHT,
    onDelta: (Int) -> Unit,
    onClick: (() -> Unit)? = null,
) {
    val skin = LocalSkin.current
    val hapticView = LocalView.current
    val hapticHelper = LocalPingerHaptic.current
    val hapticPlayer = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    // Holds the signed pixel travel that has not yet become whole steps.
    var accum by remember { mutableFloatStateOf(0f) }
    var pressed by remember { mutableStateOf(false) }
    // The gestures below outlive single compositions, so they call the latest callbacks.
    val currentOnDelta by rememberUpdatedState(onDelta)
    val currentOnClick by rememberUpdatedState(onClick)
    val keyLabel = label.take(3)
    // The strip always uses the skin's pill radius, for its outer shape and, scaled down, for the
    // slider.
    val r: Dp = skin.keyRadiusPill
    // Unlike AppleKey, the strip has no hard offset: it rests at 0 and moves only down by
    // pressShift while dragged.
    val pressShift = if (pressed) PanelTokens.pressShift else 0.dp

    // With these four finishes, the strip draws as a dark recessed groove with a separate lighter
    // slider. Every other finish paints the whole strip as one key face.
    val grooveTexture = skin.finish == KeyFinish.GRADIENT ||
        skin.finish == KeyFinish.RUBBER ||
        skin.finish == KeyFinish.GLASS ||
        skin.finish == KeyFinish.SAKURA

    // This chain is joined after the caller's modifier, so the caller's size is applied first and
    // the shadow, clip and gestures work inside it.
    val grooveModifier = Modifier
        .offset(y = pressShift)
        .then(keyShadow(skin, r, pressed))
        .clip(RoundedCornerShape(r))
        .then(
            if (grooveTexture) {
                Modifier.background(skin.groove)
            } else {
                Modifier.background(keyFaceBrush(skin, tone, pressed))
            },
        )
        .then(
            when {
                skin.keyBorderWidth > 0.dp ->
                    Modifier.border(skin.keyBorderWidth, skin.keyBorder, RoundedCornerShape(r))
                else -> Modifier
            },
        )
        .drawBehind {
            if (grooveTexture) {
                // The groove shading runs from dark at the top to clear and then to faint white at
                // the bottom, so the strip looks sunk into the panel.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.35f),
                            Color.Transparent,
                            Color.White.copy(alpha = 0.12f),
                        ),
                    ),
                    cornerRadius = CornerRadius(r.toPx()),
                    size = size,
                )
            } else {
                drawKeyInner(skin, r, pressed)
            }
        }
        .pointerInput(Unit) {
            // The drag axis comes from the measured pixel size each event: a strip wider than it
            // is tall, or a square one, reads x, and otherwise it reads y. accum is reset only on
            // drag start, so a remainder left at drag end stays until the next drag begins.
            detectDragGestures(
                onDragStart = {
                    pressed = true
                    accum = 0f
                },
                onDragEnd = { pressed = false },
                onDragCancel = { pressed = false },
                onDrag = { change, dragAmount ->
                    change.consume()
                    val horizontal = size.width >= size.height
                    accum += if (horizontal) dragAmount.x else dragAmount.y
                    val step = 18f
                    var steps = 0
                    while (accum >= step) {
                        // Every 18px of travel is one step, and moving right or down counts as
                        // positive. For example, 40px gives 2 steps with 4px carried over, and
                        // -20px gives -1 step with -2px carried over.
                        accum -= step
                        steps++
                    }
                    while (accum <= -step) {
                        accum += step
                        steps--
                    }
                    if (steps != 0) {
                        // As in AppleWheel, one event makes one callback with the total count,
                        // plus one haptic and one sound.
                        currentOnDelta(steps)
                        hapticHelper.clock(hapticView, slotHaptic)
                        hapticPlayer.scrollTick()
                    }
                },
            )
        }
        .then(
            if (onClick != null) {
                Modifier.pointerInput(Unit) {
                    detectTapGestures(
                        onTap = {
                            currentOnClick?.invoke()
                            hapticHelper.tap(hapticView, slotHaptic)
                            hapticPlayer.keyTap()
                        },
                    )
                }
            } else {
                Modifier
            },
        )

    // BoxWithConstraints lets the slider size follow the strip's own bounds.
    BoxWithConstraints(
        modifier = modifier.then(grooveModifier),
        contentAlignment = Alignment.Center,
    ) {
        // This uses the same wider-or-square rule as the drag axis, but on dp bounds.
        val horizontal = maxWidth >= maxHeight
        if (grooveTexture) {
            // The slider is centred and does not move. It takes 34% of the long side and 72% of
            // the short side. For example, a horizontal 200×56dp strip gets a 68×40.32dp slider.
            val holeWidth = if (horizontal) maxWidth * 0.34f else maxWidth * 0.72f
            val holeHeight = if (horizontal) maxHeight * 0.72f else maxHeight * 0.34f
            Box(
                modifier = Modifier
                    .size(holeWidth, holeHeight)
                    .clip(RoundedCornerShape(r * 0.85f))
                    .background(keyFaceBrush(skin, KeyTone.LIGHT, pressed))
                    .drawBehind {
                        drawKeyInner(skin, r * 0.85f, pressed)
                    },
            )
        }
        // The label is drawn over the slider, or over the face when there is no groove, and it
        // dims while dragging.
        Text(
            text = keyLabel,
            color = if (pressed) skin.textMuted else skin.textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

// --- 兼容旧调用名（转接 AppleKey）---

@Deprecated("Use AppleKey")
@Composable
fun FashionKey(
    label: String,
    subLabel: String = "",
    width: Dp,
    height: Dp,
    color: Color,
    active: Boolean = false,
    cornerRadius: Dp = 16.dp,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    // This forwards to AppleKey with a LIGHT tone and a ROUND shape, and turns width and height
    // into a fixed size. label and subLabel are joined by a newline only when subLabel has
    // non-blank text.
    AppleKey(
        label = buildString {
            append(label)
            if (subLabel.isNotBlank()) append('\n').append(subLabel)
        },
        modifier = Modifier.size(width, height),
        tone = KeyTone.LIGHT,
        shape = KeyShape.ROUND,
        active = active,
        onDown = onDown,
        onUp = onUp,
    )
}

/**
 * The title sits above the wheel and the hint below it. The wheel also receives the title as its
 * own label, which it shortens to three characters.
 */
@Composable
fun RotaryControl(
    title: String,
    hint: String,
    size: Dp = 120.dp,
    color: Color = Color.Transparent,
    onDelta: (Int) -> Unit,
    onClick: (() -> Unit)? = null,
) {
    val skin = LocalSkin.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = title,
            color = skin.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        AppleWheel(
            label = title,
            modifier = Modifier.size(size),
            onDelta = onDelta,
            onClick = onClick,
        )
        Text(
            text = hint,
            color = skin.textMuted,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * The default 56×200dp is taller than wide, so AppleStrip reads vertical drags and draws a
 * vertical slider.
 */
@Composable
fun VerticalScrollStrip(
    title: String,
    hint: String,
    width: Dp = 56.dp,
    height: Dp = 200.dp,
    onDelta: (Int) -> Unit,
    onClick: (() -> Unit)? = null,
) {
    val skin = LocalSkin.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AppleStrip(
            label = title,
            modifier = Modifier.size(width, height),
            onDelta = onDelta,
            onClick = onClick,
        )
        Text(
            text = hint,
            color = skin.textMuted,
            fontSize = 9.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * This forwards only label and the press callbacks to a LIGHT AppleKey of the given size, keeping
 * AppleKey's default ROUND shape.
 */
@Composable
fun TourButton(
    label: String,
    subLabel: String = "",
    width: Dp = 72.dp,
    height: Dp = 56.dp,
    color: Color = Color.Transparent,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    AppleKey(
        label = label,
        modifier = Modifier.size(width, height),
        tone = KeyTone.LIGHT,
        onDown = onDown,
        onUp = onUp,
    )
}

/**
 * This uses the default 56×200dp vertical strip.
 */
@Composable
fun ScrollStrip(
    title: String,
    hint: String,
    onDelta: (Int) -> Unit,
    onClick: (() -> Unit)? = null,
) {
    VerticalScrollStrip(
        title = title,
        hint = hint,
        onDelta = onDelta,
        onClick = onClick,
    )
}

/**
 * Places four keys at the edge centres of a square box and leaves the middle empty. Each key
 * reports its own ControlId on down and on up. With the defaults, 148dp minus two 48dp keys leaves
 * 52dp between opposite keys. The upLabel, downLabel, leftLabel and rightLabel parameters are not
 * passed to the keys; each key gets a fixed label string.
 */
@Composable
fun DPad(
    upLabel: String,
    downLabel: String,
    leftLabel: String,
    rightLabel: String,
    size: Dp = 148.dp,
    buttonSize: Dp = 48.dp,
    onDown: (ControlId) -> Unit,
    onUp: (ControlId) -> Unit,
) {
    Box(modifier = Modifier.size(size)) {
        // Each key is wrapped in a Box so that BoxScope.align can place it against an edge of the
        // outer square.
        Box(modifier = Modifier.align(Alignment.TopCenter)) {
            AppleKey(
                label = "\u00e2\u2020\u2018",
                modifier = Modifier.size(buttonSize),
                onDown = { onDown(ControlId.UP) },
                onUp = { onUp(ControlId.UP) },
            )
        }
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            AppleKey(
                label = "\u00e2\u2020\u201c",
                modifier = Modifier.size(buttonSize),
                onDown = { onDown(ControlId.DOWN) },
                onUp = { onUp(ControlId.DOWN) },
            )
        }
        Box(modifier = Modifier.align(Alignment.CenterStart)) {
            AppleKey(
                label = "\u00e2\u2020\ufffd",
                modifier = Modifier.size(buttonSize),
                onDown = { onDown(ControlId.LEFT) },
                onUp = { onUp(ControlId.LEFT) },
            )
        }
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            AppleKey(
                label = "\u00e2\u2020\u2019",
                modifier = Modifier.size(buttonSize),
                onDown = { onDown(ControlId.RIGHT) },
                onUp = { onUp(ControlId.RIGHT) },
            )
        }
    }
}

// --- 几何 / 质感 ---

private fun keyCorner(skin: SkinTokens, shape: KeyShape): Dp = when (shape) {
    // Pill shapes always use the pill radius. Round keys and wheels get 999.dp, far larger than
    // any key side, except on BRUTAL and HARD_FLAT finishes, which use the square-ish block
    // radius.
    KeyShape.PILL_H -> skin.keyRadiusPill
    KeyShape.PILL_V -> skin.keyRadiusPill
    KeyShape.WHEEL -> if (skin.finish == KeyFinish.BRUTAL || skin.finish == KeyFinish.HARD_FLAT) {
        skin.keyRadiusBlock
    } else {
        999.dp
    }
    KeyShape.ROUND -> if (skin.finish == KeyFinish.BRUTAL || skin.finish == KeyFinish.HARD_FLAT) {
        skin.keyRadiusBlock
    } else {
        999.dp
    }
}

/**
 * Only the two hard finishes offset an up key. Every other finish returns 0.dp, so no offset is
 * applied.
 */
private fun hardOffset(skin: SkinTokens): Dp = when (skin.finish) {
    KeyFinish.HARD_FLAT, KeyFinish.BRUTAL -> skin.hardShadowOffset
    else -> 0.dp
}

/**
 * The cases are checked in order. Pressed wins with a flat pressed fill. Then the GRADIENT finish
 * uses the skin gradient, made slightly translucent for any tone other than LIGHT. Then LIGHT gets
 * a light-to-base gradient. Every other case gets a flat fill.
 */
private fun keyFaceBrush(skin: SkinTokens, tone: KeyTone, down: Boolean): Brush {
    return when {
        down -> Brush.verticalGradient(listOf(skin.keyFillPressed, skin.keyFillPressed))
        skin.finish == KeyFinish.GRADIENT -> Brush.verticalGradient(
            skin.keyGradient.map { if (tone != KeyTone.LIGHT) it.copy(alpha = 0.92f) else it },
        )
        tone == KeyTone.LIGHT -> Brush.verticalGradient(listOf(skin.keyFillLight, skin.keyFill))
        else -> Brush.verticalGradient(listOf(skin.keyFill, skin.keyFill))
    }
}

private fun keyShadow(skin: SkinTokens, corner: Dp, down: Boolean): Modifier {
    // No shadow is drawn when the drop colour is nearly transparent and the skin has no hard
    // offset.
    if (skin.dropShadow.alpha <= 0.01f && skin.hardShadowOffset == 0.dp) return Modifier
    // Hard finishes get a blur of 0, so an up key returns no shadow, while a pressed key still
    // gets 1dp. Other finishes use dropY but at least 4dp. For example, a dropY of 2dp gives 4dp
    // up and 1dp pressed.
    val blur = when (skin.finish) {
        KeyFinish.HARD_FLAT, KeyFinish.BRUTAL -> 0.dp
        else -> skin.dropY.coerceAtLeast(4.dp)
    }
    val y = if (down) 1.dp else blur
    if (y <= 0.dp) return Modifier
    return Modifier.shadow(
        elevation = y,
        shape = RoundedCornerShape(corner),
        clip = false,
        ambientColor = skin.dropShadow,
        spotColor = skin.dropShadow,
    )
}

/**
 * Nothing is drawn when both inner colours are nearly transparent. The radius is capped at half
 * the shorter side, so the shading matches the clipped shape. For example, 999.dp on a 48dp key
 * becomes the pixel size of 24dp.
 */
private fun DrawScope.drawKeyInner(skin: SkinTokens, corner: Dp, down: Boolean) {
    if (skin.innerTop.alpha <= 0.01f && skin.innerBottom.alpha <= 0.01f) return
    val r = CornerRadius(min(corner.toPx(), size.minDimension / 2f))
    // The shading goes from a top highlight, to clear at 45% of the height, to a bottom shade.
    // Pressed keys drop the top to 0.05 alpha and set the bottom to 0.45. Up keys cap the top at
    // 0.5 alpha.
    drawRoundRect(
        brush = Brush.verticalGradient(
            colorStops = arrayOf(
                0f to skin.innerTop.copy(alpha = if (down) 0.05f else skin.innerTop.alpha.coerceAtMost(0.5f)),
                0.45f to Color.Transparent,
                1f to skin.innerBottom.copy(alpha = if (down) 0.45f else skin.innerBottom.alpha),
            ),
        ),
        cornerRadius = r,
    )
    // GLASS finishes add a 1dp white outline around a 2dp-tall strip along the top edge, like a
    // glint.
    if (skin.finish == KeyFinish.GLASS) {
        drawRoundRect(
            color = Color.White.copy(alpha = 0.2f),
            cornerRadius = r,
            size = Size(size.width, 2.dp.toPx()),
            topLeft = Offset(0f, 0f),
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}

/** Angle of [pos] around the point (center, center). */
private fun angleOf(pos: Offset, center: Float): Float = atan2(pos.y - center, pos.x - center)
