package com.galvidex.mobile.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Custom [Shape] that traces the DualSense 880×406 silhouette, using the
 * same shell path as [DualSenseBody].
 */
object DualSenseShape : Shape {
  /**
   * The outline stretches with the layout size; layoutDirection is ignored, so right-to-left
   * layouts do not flip it.
   */
  override fun createOutline(
    size: Size, layoutDirection: LayoutDirection, density: Density,
  ): Outline = Outline.Generic(dualSenseShellPath(size.width, size.height))
}
