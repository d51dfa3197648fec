/*
 * Draws an animated splash screen on one Canvas: a glyph with a round knob, a ring of tick dots
 * that fill with progress, a word and a status line. A frame loop advances phaseTimeMs, and every
 * alpha, lit count and bar angle is derived from that single clock. Progress comes from the caller
 * or, when null, from a demo curve. Once resolved is true, the current lit count is frozen in
 * lockedLit and the moment is stored in resolvedAtMs. After that the ticks cascade to full, the
 * knob bar swings open, the status text swaps, and the screen fades into its background before
 * onComplete runs.
 */
package com.galvidex.mobile.ui.splash

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

@Composable
fun PingerSplash(
    modifier: Modifier = Modifier,
    dark: Boolean = true,
    progress: Float? = null,
    resolved: Boolean = false,
    instant: Boolean = false,
    connectingText: String = "正在连接 · PINGER",
    connectedText: String = "已连接",
    playbackArmed: Boolean = true,
    onConnected: () -> Unit = {},
    onComplete: () -> Unit = {}
) {
    // Milliseconds since the first frame of the current playback run; every visual value in the
    // draw block is computed from it.
    var phaseTimeMs by remember { mutableFloatStateOf(0f) }
    // Phase time at which resolved was first seen true; null means still connecting, and it is
    // never reset back to null.
    var resolvedAtMs by remember { mutableStateOf<Float?>(null) }
    // Lit-tick count captured at resolution, so the completion cascade starts from where the ticks
    // were instead of jumping.
    var lockedLit by remember { mutableFloatStateOf(0f) }

    // Holds the latest callback so the side effect below calls the current lambda, not the one
    // from the first composition.
    val currentOnConnected by rememberUpdatedState(onConnected)
    var didConnect by remember { mutableStateOf(false) }
    // Runs after a composition is applied; the didConnect guard limits onConnected to one call
    // while this composable stays remembered.
    SideEffect {
        if (!didConnect) {
            didConnect = true
            currentOnConnected()
        }
    }

    // Keyed on resolved, so it re-runs only when the flag changes; the null check keeps the first
    // resolution time even if resolved toggles again.
    LaunchedEffect(resolved) {
        if (resolved && resolvedAtMs == null) {
            resolvedAtMs = phaseTimeMs
            // For example, a progress of 0.5 with 12 ticks would lock 6 lit ticks.
            lockedLit = clamp01(progress ?: demoProgress(phaseTimeMs)) * SplashSpec.tickCount.toFloat()
        }
    }

    // Keyed on playbackArmed: turning it off cancels the loop and freezes phase time, and
    // re-arming restarts the clock from zero because start is reset.
    LaunchedEffect(playbackArmed) {
        if (!playbackArmed) return@LaunchedEffect
        var start = 0L
        while (true) {
            val frameTime = withFrameNanos { it }
            // The first frame's timestamp becomes the origin, so phaseTimeMs reads 0 on that
            // frame.
            if (start == 0L) start = frameTime
            phaseTimeMs = (frameTime - start) / 1_000_000f

            // Finish once the 900 ms hold and the 300 ms fade-out after resolving have elapsed.
            val resAt = resolvedAtMs
            // Returning ends the loop, so onComplete fires once per playback run.
            if (resAt != null && phaseTimeMs >= resAt + SplashSpec.exitStart + SplashSpec.exitDur) {
                onComplete()
                return@LaunchedEffect
            }
        }
    }

    val palette = if (dark) SplashSpec.dark else SplashSpec.light
    val textMeasurer = rememberTextMeasurer()

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(palette.bg)
    ) {
        // Layout is rebuilt on every draw from the current canvas size, so rotation or resizing
        // needs no extra state.
        val layout = splashLayout(size)

        val resAt = resolvedAtMs
        // In instant mode the ticks skip the animation and jump from none to all lit at
        // resolution.
        val litValue = if (instant) {
            if (resAt != null) SplashSpec.tickCount.toFloat() else 0f
        } else {
            litAt(phaseTimeMs, resAt, progress, lockedLit)
        }

        // Fade runs from 0 to 1 over exitDur starting exitStart after resolution, and stays 0
        // before resolution.
        val fadeProgress = if (resAt != null) {
            easeInOutCubic(clamp01((phaseTimeMs - (resAt + SplashSpec.exitStart)) / SplashSpec.exitDur))
        } else 0f
        val tAlpha = 1f - fadeProgress

        val tickArg = (phaseTimeMs - SplashSpec.ringIn) / SplashSpec.ringInDur
        // Tick ring fades in over ringInDur after ringIn; instant mode shows it at full opacity
        // from the start.
        val tAlpha0 = if (instant) 1f else easeOutQuad(clamp01(tickArg))

        val statArg = (phaseTimeMs - SplashSpec.statusIn) / SplashSpec.statusInDur
        val statAlpha = easeOutQuad(clamp01(statArg))

        var barOpenDeg = 0f
        // The bar stays at 0 degrees until resolution; easeOutBack overshoots past barDeg before
        // settling on it.
        if (resAt != null) {
            val barArg = (phaseTimeMs - (resAt + SplashSpec.barStart)) / SplashSpec.barDur
            barOpenDeg = if (instant) SplashSpec.barDeg else easeOutBack(clamp01(barArg)) * SplashSpec.barDeg
        }

        // Layer order matters: glows, then the glyph, then the knob, so each later layer paints
        // over the earlier ones.
        if (dark) drawGlows(layout, palette, 1f)
        drawMark(layout, palette.mark, 1f)
        drawKnob(layout, palette, barOpenDeg, 1f)

        if (tAlpha0 > 0.01f) {
            for (i in 0 until SplashSpec.tickCount) {
                val fi = i.toFloat()
                // Angles are in degrees from tickStart, spaced tickStep apart, measured around the
                // knob center.
                val a = Math.toRadians((fi * SplashSpec.tickStep + SplashSpec.tickStart).toDouble())
                val cx = layout.knobCenter.x + layout.tickRadius * cos(a).toFloat()
                val cy = layout.knobCenter.y + layout.tickRadius * sin(a).toFloat()
                // The unlit dot is always drawn, so a partly lit tick blends its ramp color over
                // the off color.
                drawCircle(
                    color = palette.tickOff,
                    radius = layout.tickDot,
                    center = Offset(cx, cy),
                    alpha = tAlpha0
                )
                // Each tick takes its share of the fractional lit value: with litValue 3.4, ticks
                // 0 to 2 are fully lit, tick 3 gets 0.4, and later ticks get 0.
                val lt = clamp01(litValue - fi)
                if (lt > 0.01f) {
                    // Index is capped at 3, so tick 3 and every tick after it share the last ramp
                    // color; the radius grows from 0.9 to 1.0 of tickDot as the tick lights.
                    drawCircle(
                        color = SplashSpec.tickRampColors[kotlin.math.min(3, i)],
                        radius = layout.tickDot * (0.9f + 0.1f * lt),
                        center = Offset(cx, cy),
                        alpha = tAlpha0 * lt
                    )
                }
            }
        }

        val wordStyle = TextStyle(
            fontSize = pxAsSp(layout.wordSize),
            color = palette.word,
            fontWeight = FontWeight.Medium
        )
        // The word is measured on every draw.
        val wordLayout = textMeasurer.measure("pinger", wordStyle)
        // Subtracting the first line's baseline from wordBaseline places the text's baseline, not
        // its top, on the layout baseline.
        drawText(
            wordLayout,
            topLeft = Offset(
                x = if (layout.wordCentered) size.width / 2f - wordLayout.size.width / 2f else layout.wordAnchorX,
                y = layout.wordBaseline - wordLayout.getLineBaseline(0)
            )
        )

        if (statAlpha > 0.01f) {
            // The status line shows connectedText only once statusSwap has passed since
            // resolution.
            val statTextContent = if (resAt != null && phaseTimeMs > resAt + SplashSpec.statusSwap) {
                connectedText
            } else {
                connectingText
            }
            val statStyle = TextStyle(
                fontSize = pxAsSp(layout.statusSize),
                color = palette.status.copy(alpha = palette.status.alpha * statAlpha),
                fontWeight = FontWeight.Normal
            )
            val statLayout = textMeasurer.measure(statTextContent, statStyle)
            drawText(
                statLayout,
                topLeft = Offset(
                    x = if (layout.wordCentered) size.width / 2f - statLayout.size.width / 2f else layout.wordAnchorX,
                    y = layout.statusBaseline - statLayout.getLineBaseline(0)
                )
            )
        }

        // The exit fade paints a background-colored rectangle over everything with rising alpha,
        // instead of fading each element separately.
        val overlayAlpha = 1f - tAlpha
        if (overlayAlpha > 0.002f) {
            drawRect(color = palette.bg, alpha = overlayAlpha)
        }
    }
}

private fun DrawScope.splashLayout(size: Size): SplashLayout {
    val w = size.width
    val h = size.height
    // Works in dp so the proportions below do not depend on screen density.
    val logicalW = w / density
    val logicalH = h / density

    // Landscape places the word beside the mark, portrait stacks it below.
    val wide = logicalW >= logicalH

    val unitDp: Float
    val markDp: Float
    val wordDp: Float
    val gapUnits: Float
    if (wide) {
        // The unit is sized so an 844 by 390 dp landscape canvas gives 1; for example, 1688 by 780
        // dp gives 2.
        unitDp = min(logicalW / 844f, logicalH / 390f)
        markDp = 169.5f * unitDp
        wordDp = 34f * unitDp
        gapUnits = 36f
    } else {
        // Portrait uses the transposed reference, so a 390 by 844 dp canvas gives a unit of 1.
        unitDp = min(logicalW / 390f, logicalH / 844f)
        markDp = 201f * unitDp
        wordDp = 26f * unitDp
        gapUnits = 38f
    }
    val gapDp = gapUnits * unitDp
    val markWDp = SplashSpec.glyphW * markDp
    // The word width is estimated as 4.2 times its font size rather than measured, and is used
    // only for fitting and horizontal centering.
    val wordWDp = 4.2f * wordDp
    val contentW = if (wide) markWDp + gapDp + wordWDp else markWDp

    val bodyH: Float
    val extraH: Float
    if (wide) {
        // In landscape, extraH is the height the tick ring reaches above the glyph's top, so
        // fitting covers ticks that stick out.
        val knobRDp = markWDp * 0.34420568f
        val tickReach = knobRDp * SplashSpec.tickR + knobRDp * SplashSpec.tickDot
        val knobCyDp = markWDp * SplashSpec.bowlR
        bodyH = max(markDp, knobCyDp + tickReach)
        extraH = max(0f, tickReach - knobCyDp)
    } else {
        bodyH = markDp + gapDp + wordDp
        extraH = unitDp * 30f
    }
    val contentH = bodyH + extraH

    // Shrink to fit inside a 20 dp margin on every side, never scaling up.
    val fit = min(
        min(1f, min((logicalW - 40f) / contentW.coerceAtLeast(1f), (logicalH - 40f) / contentH.coerceAtLeast(1f))),
        if (wide) min(1f, 0.82051283f) else 1f
    )

    // Multiplying by density converts the fitted dp sizes back to pixels for drawing.
    val markH = markDp * fit * density
    val markW = markWDp * fit * density
    val wordSize = wordDp * fit * density
    val gap = gapDp * fit * density
    val scale = unitDp * fit * density
    val wordW = wordWDp * fit * density
    val totalW = if (wide) markW + gap + wordW else markW

    val knobR = markW * 0.34420568f
    val tickRadius = knobR * SplashSpec.tickR
    val tickDot = knobR * SplashSpec.tickDot
    val knobCy = markW * SplashSpec.bowlR
    val ticksBottom = knobCy + tickRadius + tickDot
    // ticksTop is 0 when the ticks stay below the glyph's top, or negative when they stick out
    // above it.
    val ticksTop = min(0f, knobCy - tickRadius - tickDot)
    // Centers the combined extent of glyph and ticks vertically, then offsets by ticksTop so the
    // ticks, not the glyph, touch the centered top.
    val top = (h - (max(markH, ticksBottom) - ticksTop)) / 2f - ticksTop
    val left = (w - totalW) / 2f

    // Landscape puts the baseline near the glyph's vertical middle; portrait puts it below the
    // glyph after the gap.
    val wordBaseline = if (wide) {
        markH / 2f + top + 0.26f * wordSize
    } else {
        top + markH + gap + 0.72f * wordSize
    }
    val right = left + markW

    return SplashLayout(
        Rect(left, top, right, markH + top),
        Offset(left + markW * SplashSpec.stemW, knobCy + top),
        knobR,
        knobR * SplashSpec.barW,
        knobR * SplashSpec.barH,
        knobR * SplashSpec.barR,
        knobR * SplashSpec.barInset,
        wordSize,
        if (wide) right + gap else w / 2f,
        wordBaseline,
        !wide,
        scale * 12f,
        wordBaseline + 30f * scale,
        tickRadius,
        tickDot,
        scale
    )
}

/**
 * Divides by fontScale as well as density, so text renders at exactly px pixels whatever the
 * user's font scale. For example, 60 px at density 2 and scale 1.5 gives 20 sp.
 */
private fun DrawScope.pxAsSp(px: Float): TextUnit = (px / (density * fontScale)).sp

/**
 * Two soft radial glows, drawn only in dark mode: a wide ambient oval above center, and a local
 * halo around the knob.
 */
private fun DrawScope.drawGlows(layout: SplashLayout, c: SplashSpec.Palette, alpha: Float) {
    val ambientCenter = Offset(size.width * 0.5f, size.height * 0.42f)
    val ambientR = size.width * 0.58f
    // The oval is 1.56 times taller than its radius and starts 0.78 radius above its center, so it
    // is vertically centered on ambientCenter.
    drawOval(
        brush = Brush.radialGradient(
            listOf(
                c.glowAmbient.copy(alpha = c.glowAmbient.alpha * alpha),
                c.glowAmbient.copy(alpha = c.glowAmbient.alpha * 0.33f * alpha),
                Color.Transparent
            ),
            center = ambientCenter,
            radius = ambientR
        ),
        topLeft = Offset(ambientCenter.x - ambientR, ambientCenter.y - 0.78f * ambientR),
        size = Size(2f * ambientR, ambientR * 1.56f)
    )
    val localR = size.width * 0.225f
    drawCircle(
        brush = Brush.radialGradient(
            listOf(
                c.glowLocal.copy(alpha = c.glowLocal.alpha * alpha),
                Color.Transparent
            ),
            center = layout.knobCenter,
            radius = localR
        ),
        radius = localR,
        center = layout.knobCenter
    )
}

/**
 * Draws the glyph in two filled paths: a stem rectangle joined to a circular bowl, and a narrower
 * tail down to the glyph's bottom.
 */
private fun DrawScope.drawMark(layout: SplashLayout, color: Color, alpha: Float) {
    val p = layout.p
    val bowlR = p.width * SplashSpec.bowlR
    val stemW = p.width * SplashSpec.stemW
    val tailW = p.width * SplashSpec.legW
    val bowlCx = p.left + stemW
    val bowlCy = p.top + bowlR
    val bowlBottom = p.top + 2f * bowlR
    // Slight overlap so the tail joins the bowl without a seam.
    val overlap = layout.scale * SplashSpec.legOverlap

    val bowl = Path()
    // NonZero fill keeps the overlap of the rectangle and the oval solid rather than cutting a
    // hole.
    bowl.fillType = PathFillType.NonZero
    bowl.addRect(Rect(p.left, p.top, p.left + stemW, bowlBottom))
    bowl.addOval(Rect(bowlCx - bowlR, bowlCy - bowlR, bowlCx + bowlR, bowlCy + bowlR))
    drawPath(bowl, color.copy(alpha = color.alpha * alpha))

    val tail = Path()
    tail.addRect(Rect(p.left, bowlBottom - overlap, p.left + tailW, p.bottom))
    drawPath(tail, color.copy(alpha = color.alpha * alpha))
}

private fun DrawScope.drawKnob(layout: SplashLayout, c: SplashSpec.Palette, barDeg: Float, alpha: Float) {
    val center = layout.knobCenter
    val r = layout.knobRadius
    val knobPath = Path()
    knobPath.addOval(Rect(center - Offset(r, r), center + Offset(r, r)))

    // All three shading layers are clipped to the knob circle, so the square rectangles show only
    // as a disc.
    clipPath(knobPath, ClipOp.Intersect) {
        val d = r * 2f
        drawRect(
            brush = Brush.linearGradient(
                listOf(c.knobTop, c.knobBottom),
                start = Offset(center.x, center.y - r),
                end = Offset(center.x, center.y + r)
            ),
            topLeft = Offset(center.x - r, center.y - r),
            size = Size(d, d)
        )
        // Dark shading from the top edge.
        drawRect(
            brush = Brush.radialGradient(
                listOf(
                    Color.Black.copy(alpha = 0.95f),
                    Color.Black.copy(alpha = 0.4f),
                    Color.Transparent
                ),
                center = Offset(center.x, center.y - 0.95f * r),
                radius = r * 1.15f
            ),
            topLeft = Offset(center.x - r, center.y - r),
            size = Size(d, d)
        )
        // Bounce light from below.
        drawRect(
            brush = Brush.radialGradient(
                listOf(c.bounce, Color.Transparent),
                center = Offset(center.x, center.y + 0.92f * r),
                radius = 0.95f * r
            ),
            topLeft = Offset(center.x - r, center.y - r),
            size = Size(d, d)
        )
    }

    // Radius r - 0.5 pulls the stroke inward so the rim hugs the clipped disc; its width never
    // drops below 0.75 px.
    drawCircle(
        color = c.rim,
        radius = r - 0.5f,
        center = center,
        style = Stroke(width = max(0.75f, layout.scale * 1.1f))
    )

    // The bar hangs from the knob's top edge, barInset inside it, and rotates about the knob
    // center by barDeg.
    rotate(barDeg, center) {
        val bar = Rect(
            center.x - layout.barW / 2f,
            center.y - r + layout.barInset,
            center.x + layout.barW / 2f,
            center.y - r + layout.barInset + layout.barH
        )
        // The halo extends 2 px past each side and 4 px past the bottom, because topLeft is
        // shifted only horizontally.
        drawRoundRect(
            color = c.bar.copy(alpha = 0.18f),
            topLeft = bar.topLeft - Offset(2f, 0f),
            size = Size(bar.width + 4f, bar.height + 4f),
            cornerRadius = CornerRadius(layout.barR + 2f)
        )
        drawRoundRect(
            color = c.bar,
            topLeft = bar.topLeft,
            size = bar.size,
            cornerRadius = CornerRadius(layout.barR)
        )
    }
}

// Number of lit ticks (0..11) at time t.
private fun litAt(t: Float, resolvedAt: Float?, progress: Float?, lockedLit: Float): Float {
    // Before resolution the lit count tracks progress, or the demo curve when progress is null.
    if (resolvedAt == null) {
        return clamp01(progress ?: demoProgress(t)) * SplashSpec.tickCount.toFloat()
    }
    // After resolution the count moves from lockedLit to tickCount with a 1.6 power ease-out. For
    // example, with lockedLit 5 and the cascade half done, 1 - 0.5^1.6 ≈ 0.67, so the count is 5
    // plus 67% of the remaining ticks.
    return lockedLit + (SplashSpec.tickCount.toFloat() - lockedLit) * (1f - (1f - clamp01((t - (resolvedAt + SplashSpec.cascadeStart)) / SplashSpec.cascadeDur)).pow(1.6f))
}

// Fake progress used while no real progress is supplied.
private fun demoProgress(t: Float): Float = easeOutCubic(clamp01((t - SplashSpec.tickFirst) / SplashSpec.tickRamp)) * SplashSpec.demoProgress

/**
 * Keeps every easing input within 0 to 1, so times before a phase start give 0 and times after its
 * end give 1.
 */
private fun clamp01(v: Float): Float = v.coerceIn(0f, 1f)

/**
 * Fast start, slow finish: for example, t = 0.5 gives 0.875.
 */
private fun easeOutCubic(t: Float): Float = 1f - (1f - t).pow(3f)

/**
 * Symmetric curve: t = 0.25 gives 0.0625 and t = 0.75 gives 0.9375.
 */
private fun easeInOutCubic(t: Float): Float =
    if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).pow(3f) / 2f

/**
 * Returns 0 at t = 0 and 1 at t = 1, but rises above 1 in between, which gives the bar its
 * overshoot.
 */
private fun easeOutBack(t: Float): Float {
    val x = t - 1f
    return 2.70158f * x.pow(3f) + 1f + 1.70158f * x * x
}

/**
 * Quadratic ease-out: t = 0.5 gives 0.75.
 */
private fun easeOutQuad(t: Float): Float {
    val inv = 1f - t
    return 1f - inv * inv
}
