/*
 * Draws a game controller body on a Compose canvas by scaling shapes laid out in a fixed 880 by
 * 406 design space to the canvas size. The body composable fills the shell outline from the shared
 * path builder with a dark vertical gradient and a faint white stroke, then layers a skin-tinted
 * touchpad inset and two translucent grip ovals on top. The path builder needs only a width and
 * height, so other code can reuse the outline with the same scaling. Each axis scales on its own,
 * so a canvas that is not 880:406 stretches the drawing.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import com.galvidex.mobile.ui.theme.LocalSkin

/**
 * DualSense body drawn in an 880 × 406 coordinate space scaled to the canvas:
 * a gradient-filled shell with a faint outline, a tinted touchpad inset and
 * shaded grip ovals.
 */
@Composable
fun DualSenseBody(modifier: Modifier = Modifier) {
  // Read during composition, so a change of skin recomposes the body and the touchpad's top tint
  // follows it.
  val tokens = LocalSkin.current
  Canvas(
    modifier = modifier.fillMaxSize(), onDraw = {
      val w = size.width
      val h = size.height
      val sx = w / 880f
      val sy = h / 406f

      fun px(value: Float): Float = value * sx
      fun py(value: Float): Float = value * sy

      // --- Solid shell ---
      val shell = dualSenseShellPath(w, h)
      drawPath(
        path = shell,
        brush = Brush.verticalGradient(
          listOf(
            Color(0xFF555B64), Color(0xFF323840), Color(0xFF1A1E24)
          ), 0f, h
        ),
        style = Fill,
      )
      drawPath(
        path = shell,
        color = Color.White.copy(alpha = 0.12f),
        style = Stroke(width = sx * 2.2f),
      )

      // --- Touchpad zone (inset) ---
      val touchpad = Path().apply {
        // The touchpad runs clockwise from its top-left corner, and every x on its left side
        // mirrors its right side about x = 440 (255 + 625 = 880).
        moveTo(px(255f), py(58f))
        cubicTo(
          px(310f),
          py(48f),
          px(570f),
          py(48f),
          px(625f),
          py(58f)
        )
        cubicTo(
          px(685f),
          py(72f),
          px(710f),
          py(125f),
          px(715f),
          py(180f)
        )
        cubicTo(
          px(722f),
          py(240f),
          px(700f),
          py(290f),
          px(655f),
          py(308f)
        )
        // A straight bottom edge at y = 308 joins the two rounded sides.
        lineTo(px(225f), py(308f))
        cubicTo(
          px(180f),
          py(290f),
          px(158f),
          py(240f),
          px(165f),
          py(180f)
        )
        cubicTo(
          px(170f),
          py(125f),
          px(195f),
          py(72f),
          px(255f),
          py(58f)
        )
        close()
      }
      drawPath(
        path = touchpad,
        brush = Brush.verticalGradient(
          listOf(
            tokens.bgTop.copy(alpha = 0.28f),
            Color(0xFF252930).copy(alpha = 0.65f),
          ),
        ),
      )

      // --- Grip shading ---
      val gripColor = Color.Black.copy(alpha = 0.28f)
      val gripTopLeft = Offset(px(18f), py(228f))
      val gripWidth = sx * 140f
      val gripHeight = sy * 144f
      drawOval(
        color = gripColor,
        topLeft = gripTopLeft,
        size = Size(gripWidth, gripHeight),
      )
      drawOval(
        color = Color.Black.copy(alpha = 0.28f),
        topLeft = Offset(px(722f), py(228f)),
        size = Size(gripWidth, gripHeight),
      )
    }
  )
}

/** The 880×406 DualSense shell path, extracted so the shape can reuse it. */
fun dualSenseShellPath(w: Float, h: Float): Path {
  // Scale factors map design units to pixels: a 440 by 203 canvas gives sx = sy = 0.5, so px(200f)
  // is 100.
  val sx = w / 880f
  val sy = h / 406f
  fun px(v: Float) = v * sx
  fun py(v: Float) = v * sy

  return Path().apply {
    // The shell also runs clockwise from the top-left shoulder at (200, 44) and is symmetric about
    // x = 440 (200 + 680 = 880).
    moveTo(px(200f), py(44f))
    cubicTo(px(245f), py(12f), px(300f), py(4f), px(360f), py(8f))
    // A flat top edge at y = 8 sits between the two shoulder curves.
    lineTo(px(520f), py(8f))
    cubicTo(px(580f), py(4f), px(635f), py(12f), px(680f), py(44f))
    cubicTo(
      px(755f),
      py(55f),
      px(815f),
      py(100f),
      px(835f),
      py(165f)
    )
    // Control points at x = 858 bulge the right grip outward while both endpoints stay at x = 835.
    cubicTo(
      px(858f),
      py(235f),
      px(858f),
      py(285f),
      px(835f),
      py(330f)
    )
    cubicTo(
      px(815f),
      py(365f),
      px(770f),
      py(392f),
      px(715f),
      py(388f)
    )
    // This curve climbs from the grip bottom at y = 388 back up to the inner bottom edge at y =
    // 342.
    cubicTo(
      px(670f),
      py(384f),
      px(635f),
      py(360f),
      px(595f),
      py(342f)
    )
    lineTo(px(285f), py(342f))
    cubicTo(px(245f), py(360f), px(210f), py(384f), px(165f), py(388f))
    cubicTo(
      px(110f),
      py(392f),
      px(65f),
      py(365f),
      px(45f),
      py(330f)
    )
    cubicTo(
      px(22f),
      py(285f),
      px(22f),
      py(235f),
      px(45f),
      py(165f)
    )
    // The last curve ends exactly at the start point, so close() adds no visible segment.
    cubicTo(
      px(65f),
      py(100f),
      px(125f),
      py(55f),
      px(200f),
      py(44f),
    )
    close()
  }
}
