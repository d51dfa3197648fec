package com.galvidex.mobile.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ============================================================
// THE ONE CANVAS — coach mark · ghost placeholder · gesture.
// ============================================================

// Stage size the gesture coordinates are authored in.
private const val STAGE_H = 812f
private const val STAGE_W = 1760f
private val Ivory = Color(0xFFFFF6EA)

@Composable
internal fun CoachCanvas(
    rect: Rect?,
    shadeAlpha: Float,
    edge: GhostEdge?,
    dir: GestureDir?,
    shade: Color,
    accent: Color,
    cornerRadius: Dp,
    /** When true the ring around [rect] is drawn as a stronger confirming highlight. */
    highlighted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Single shade pass with an even-odd fill type = punches out the target rect.
            val shadePath = Path().apply {
                // Even-odd makes the round rect, which overlaps the full-canvas rect, count as
                // outside, leaving a clear hole over the target. Under the default non-zero rule
                // both shapes would fill and the hole would vanish.
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                if (rect != null) {
                    // The hole uses the same corner radius as the rings drawn below, so the
                    // outline follows the cut-out exactly.
                    val cr = CornerRadius(cornerRadius.toPx())
                    addRoundRect(RoundRect(rect.left, rect.top, rect.right, rect.bottom, cr, cr, cr, cr))
                }
            }
            // The copy replaces any alpha already in shade with shadeAlpha.
            drawPath(shadePath, color = shade.copy(alpha = shadeAlpha))

            if (rect != null) {
                val cr = CornerRadius(cornerRadius.toPx())
                // Strokes are centred on the outline, so each ring lies half over the shade and
                // half over the target.
                if (highlighted) {
                    // Highlighted: a bright accent flood + firm ring.
                    drawRoundRect(
                        color = accent.copy(alpha = 0.16f),
                        topLeft = rect.topLeft, size = rect.size, cornerRadius = cr,
                        style = Stroke(width = 12.dp.toPx())
                    )
                    drawRoundRect(
                        color = accent.copy(alpha = 0.85f),
                        topLeft = rect.topLeft, size = rect.size, cornerRadius = cr,
                        style = Stroke(width = 2.dp.toPx())
                    )
                } else {
                    // Soft accent halo + crisp white hairline.
                    drawRoundRect(
                        color = accent.copy(alpha = 0.10f),
                        topLeft = rect.topLeft, size = rect.size, cornerRadius = cr,
                        style = Stroke(width = 9.dp.toPx())
                    )
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.42f),
                        topLeft = rect.topLeft, size = rect.size, cornerRadius = cr,
                        style = Stroke(width = 1.1.dp.toPx())
                    )
                }
            }

            // The ghost and gesture are drawn after the shade, so they show over it and are not
            // cut out by rect.
            if (edge != null) drawGhost(edge)
            if (dir != null) drawGesture(dir, accent)
        }
    }
}

// ---------- Ghost placeholder ----------

private fun DrawScope.drawGhost(edge: GhostEdge) {
    // The ghost is placed by fractions of the canvas, not stage units. Left and Right leave a gap
    // from 47.8% to 52.2% between them.
    val w = size.width
    val h = size.height
    val rect = when (edge) {
        // Left half of the canvas: right edge reaches 47.8%.
        GhostEdge.Left -> Rect(w * 0.012f, h * 0.035f, w * 0.478f, h * 0.965f)
        // Right half of the canvas: left edge begins at 52.2%.
        GhostEdge.Right -> Rect(w * 0.522f, h * 0.035f, w * 0.988f, h * 0.965f)
        // Wide band across the lower part of the canvas.
        GhostEdge.Bottom -> Rect(w * 0.012f, h * 0.552f, w * 0.988f, h * 0.965f)
    }
    drawRoundRect(
        color = Color.White.copy(alpha = 0.035f),
        topLeft = rect.topLeft, size = rect.size, cornerRadius = CornerRadius(20.dp.toPx())
    )
    drawRoundRect(
        color = Color.White.copy(alpha = 0.20f),
        topLeft = rect.topLeft, size = rect.size, cornerRadius = CornerRadius(20.dp.toPx()),
        style = Stroke(
            width = 1.6.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 7.dp.toPx()))
        )
    )
}

// ---------- Gesture demo mark ----------

private fun DrawScope.drawGesture(dir: GestureDir, accent: Color) {
    // Stage-space coordinates, scaled to fit and centered in the canvas.
    val sw = STAGE_W
    val sh = STAGE_H
    // Uniform fit scale with letterboxing. For an 880×812 canvas, s = min(0.5, 1.0) = 0.5, ox = 0
    // and oy = (812 − 406) / 2 = 203.
    val s = kotlin.math.min(size.width / sw, size.height / sh)
    val ox = (size.width - sw * s) / 2f
    val oy = (size.height - sh * s) / 2f
    fun p(x: Float, y: Float) = Offset(x * s + ox, y * s + oy)
    // The fingertip radius is in stage units, so it scales with the stage.
    val r = 46f * s

    val firstFinger: Offset
    val secondFinger: Offset
    val arrowTail: Offset
    val arrowHead: Offset
    when (dir) {
        GestureDir.Right -> {
            firstFinger = p(676f, 378f)
            secondFinger = p(774f, 394f)
            arrowTail = p(846f, 384f)
            arrowHead = p(1160f, 384f)
        }
        GestureDir.Left -> {
            firstFinger = p(786f, 378f)
            secondFinger = p(884f, 394f)
            arrowTail = p(744f, 384f)
            arrowHead = p(404f, 384f)
        }
        GestureDir.Up -> {
            firstFinger = p(836f, 520f)
            secondFinger = p(934f, 536f)
            arrowTail = p(884f, 470f)
            arrowHead = p(884f, 216f)
        }
    }

    // Two fingertips plus the direction arrow.
    fingertip(firstFinger, r)
    fingertip(secondFinger, r)

    gestureArrow(arrowTail, arrowHead, accent)
}

/** A single fingertip: a soft contact pool, a filled disc with a luminous ring and a bright core. */
private fun DrawScope.fingertip(center: Offset, r: Float) {
    // Soft radial contact pool — this is what makes the finger read as a fingertip, not a dot.
    val pool = r * 2.2f
    // The pool spans 2.2 × r and is drawn first, so the disc and core sit on top of it.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Ivory.copy(alpha = 0.30f), Ivory.copy(alpha = 0.10f), Color.Transparent),
            center = center, radius = pool,
        ),
        radius = pool, center = center
    )
    // The fingertip itself: subtle fill + a luminous ring.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Ivory.copy(alpha = 0.38f),
                Ivory.copy(alpha = 0.20f),
                Ivory.copy(alpha = 0.08f),
            ),
            center = Offset(center.x, center.y - r * 0.10f),
            radius = r * 1.02f,
        ),
        radius = r, center = center
    )
    drawCircle(
        color = Color.White.copy(alpha = 0.50f),
        radius = r, center = center, style = Stroke(width = 1.1.dp.toPx())
    )
    // Bright core.
    drawCircle(Ivory.copy(alpha = 0.95f), radius = r * 0.16f, center = center)
}

/** The accent-colored swipe-direction arrow from [tail] to [head]. */
private fun DrawScope.gestureArrow(tail: Offset, head: Offset, accent: Color) {
    val dx = head.x - tail.x
    val dy = head.y - tail.y
    val len = kotlin.math.sqrt(dx * dx + dy * dy)
    // This avoids dividing by a near-zero length. It is measured in pixels, so a very small canvas
    // can skip the arrow entirely.
    if (len < 1f) return
    val ux = dx / len
    val uy = dy / len
    // (px, py) is the unit direction turned 90°, used to spread the arrowhead wings.
    val px = -uy
    val py = ux
    val lw = 3.4.dp.toPx()
    val hl = 17.dp.toPx()
    val hw = 13.dp.toPx()
    // The shaft stops 0.55 × hl short of the tip, between the head base and the point. This keeps
    // its round cap inside the V and away from the point.
    val tipBack = Offset(head.x - ux * hl * 0.55f, head.y - uy * hl * 0.55f)

    val path = Path().apply {
        moveTo(tail.x, tail.y)
        lineTo(tipBack.x, tipBack.y)
    }
    // Soft accent glow under the stroke, then an accent gradient core.
    drawPath(
        path, color = accent.copy(alpha = 0.16f),
        style = Stroke(width = lw * 3.6f, cap = StrokeCap.Round)
    )
    // The gradient runs from tail to head, not to tipBack, so it fades in from fully transparent
    // at the tail.
    drawPath(
        path,
        brush = Brush.linearGradient(
            colors = listOf(accent.copy(alpha = 0f), accent.copy(alpha = 0.55f), accent),
            start = tail, end = head
        ),
        style = Stroke(width = lw, cap = StrokeCap.Round)
    )
    // Arrowhead
    val headBase = Offset(head.x - ux * hl, head.y - uy * hl)
    // The wings sit hw either side of a base hl behind the tip. The head is an open stroked V, not
    // a filled triangle.
    val a = Offset(headBase.x + px * hw, headBase.y + py * hw)
    val b = Offset(headBase.x - px * hw, headBase.y - py * hw)
    val head2 = Path().apply {
        moveTo(a.x, a.y)
        lineTo(head.x, head.y)
        lineTo(b.x, b.y)
    }
    drawPath(
        head2, color = accent,
        style = Stroke(width = lw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}
