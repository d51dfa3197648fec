/*
 * Converts layout slots from percent geometry to canvas pixels and tests touches against them.
 * localInSlot maps a point into the slot's unrotated, unscaled local frame. hitTest then runs a
 * slop-padded box check and an optional normalized polygon test. hitSlotAt keeps the topmost
 * enabled match.
 */
package com.galvidex.mobile.ui

import androidx.compose.ui.geometry.Rect
import com.galvidex.mobile.preset.LayoutSlot
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Default hit slop in px. */
private const val HIT_SLOP_PX = 6f

/** Пиксельные bounds слота в координатах канваса пада (от lt/wh в процентах). */
fun LayoutSlot.slotBoundsPx(canvasW: Float, canvasH: Float): Rect {
    // Percent to pixels: l = 10 on a 500px canvas gives left = 50.
    val left = l / 100f * canvasW
    val top = t / 100f * canvasH
    val w = (w / 100f * canvasW).coerceAtLeast(0f)
    val h = (h / 100f * canvasH).coerceAtLeast(0f)
    return Rect(left, top, left + w, top + h)
}

/** Центр слота в локальных px канваса. */
fun LayoutSlot.slotCenterPx(canvasW: Float, canvasH: Float): FloatArray {
    val b = slotBoundsPx(canvasW, canvasH)
    return floatArrayOf(b.center.x, b.center.y)
}

/** Экранная точка → локальные px внутри родного размера слота (для hitTest). */
fun LayoutSlot.localInSlot(
    x: Float,
    y: Float,
    canvasW: Float,
    canvasH: Float,
): FloatArray {
    val bounds = slotBoundsPx(canvasW, canvasH)
    val cx = bounds.center.x
    val cy = bounds.center.y
    val dx = x - cx
    val dy = y - cy
    // Rotating by the negative angle undoes the slot's rotation about its center.
    val rad = Math.toRadians(-rotationDeg.toDouble())
    val cos = cos(rad).toFloat()
    val sin = sin(rad).toFloat()
    val ux = dx * cos - dy * sin
    val uy = dx * sin + dy * cos
    // A non-positive scale is treated as 1, which avoids dividing by zero.
    val s = if (scale <= 0f) 1f else scale
    // Shifts the origin from the center to the slot's top-left corner.
    return floatArrayOf(ux / s + bounds.width / 2f, uy / s + bounds.height / 2f)
}

/** Дельта экран→локальные px слота. */
fun LayoutSlot.localDelta(dx: Float, dy: Float): FloatArray {
    // Rotation only; unlike localInSlot, this does not divide by scale.
    val rad = Math.toRadians(-rotationDeg.toDouble())
    val cos = cos(rad).toFloat()
    val sin = sin(rad).toFloat()
    return floatArrayOf(dx * cos - dy * sin, dx * sin + dy * cos)
}

/** Принадлежит ли экранная точка (canvasW, canvasH) этому слоту? */
fun LayoutSlot.hitTest(
    x: Float,
    y: Float,
    canvasW: Float,
    canvasH: Float,
    slop: Float = HIT_SLOP_PX,
): Boolean {
    if (w <= 0f || h <= 0f) return false
    val bounds = slotBoundsPx(canvasW, canvasH)
    val local = localInSlot(x, y, canvasW, canvasH)
    val s = if (scale <= 0f) 1f else scale
    // Slop is divided by scale, so the padding stays the same in screen pixels.
    val halfW = bounds.width / 2f + slop / s
    val halfH = bounds.height / 2f + slop / s
    val dx = local[0] - bounds.width / 2f
    val dy = local[1] - bounds.height / 2f
    if (abs(dx) > halfW || abs(dy) > halfH) return false
    val poly = hitPolygon
    // Without a valid polygon (3 to 128 points as x,y pairs), the padded box result stands.
    if (poly.size < 6 || poly.size > 256 || poly.size % 2 != 0) return true
    // Ray-casting в нормализованных координатах.
    val nx = local[0] / bounds.width
    val ny = local[1] / bounds.height
    var inside = false
    var i = 0
    // j starts at the last vertex, so the first edge closes the polygon.
    var j = poly.size - 2
    while (i < poly.size) {
        val xi = poly[i].toFloat()
        val yi = poly[i + 1].toFloat()
        val xj = poly[j].toFloat()
        val yj = poly[j + 1].toFloat()
        // The division runs only when yi and yj straddle ny, so the denominator is never zero.
        val intersect = ((yj > ny) != (yi > ny)) &&
            (nx < (xi - xj) * (ny - yj) / (yi - yj) + xj)
        if (intersect) inside = !inside
        j = i
        i += 2
    }
    return inside
}

fun List<LayoutSlot>.hitSlotAt(
    x: Float,
    y: Float,
    canvasW: Float,
    canvasH: Float,
    slop: Float = HIT_SLOP_PX,
): LayoutSlot? {
    var best: LayoutSlot? = null
    for (slot in this) {
        if (!slot.enabled) continue
        if (slot.hitTest(x, y, canvasW, canvasH, slop)) {
            // Using >= means the later slot in the list wins a zIndex tie.
            if (best == null || slot.zIndex >= best.zIndex) best = slot
        }
    }
    return best
}
