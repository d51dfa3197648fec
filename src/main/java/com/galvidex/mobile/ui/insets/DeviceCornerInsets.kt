/*
 * Computes Compose padding that keeps content clear of system bars, display cutouts and rounded
 * screen corners. A remembered corner pad is derived from the device's corner radius. That radius
 * comes from the platform's rounded-corner API when available, and otherwise from a
 * per-manufacturer dp estimate. It is scaled down and clamped to a dp range. The pad is
 * re-resolved whenever the root view lays out or the insets, density or orientation change. The
 * modifiers add it to the larger of the safe-drawing and cutout insets on each edge.
 */
package com.galvidex.mobile.ui.insets

import android.os.Build
import android.view.View
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The corner radius in pixels is divided by this before conversion to dp, so the pad is one third
 * of the radius (90px becomes 30px).
 */
private const val ROOT_CORNER_SCALE_DIVISOR = 3f

/**
 * The safe-drawing insets and orientation are read only to serve as remember keys. The pad itself
 * is always recomputed from the root view's insets.
 */
@Composable
fun rememberDeviceCornerPad(
    minPad: Dp = 12.dp,
    maxPad: Dp = 36.dp
): DeviceCornerPad {
    val view = LocalView.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val configuration = LocalConfiguration.current

    val safeInsets = WindowInsets.safeDrawing
    val left = safeInsets.getLeft(density, layoutDirection)
    val top = safeInsets.getTop(density)
    val right = safeInsets.getRight(density, layoutDirection)
    val bottom = safeInsets.getBottom(density)

    val orientation = configuration.orientation

    // Bumped on every layout change so the pad is re-resolved against fresh root insets
    var keyTick by remember { mutableIntStateOf(0) }
    // The listener is keyed on the view and removed on dispose, so it is never registered twice.
    // requestApplyInsets asks the platform to dispatch insets so that root insets, including
    // rounded corners, get populated.
    DisposableEffect(view) {
        val l = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            keyTick++
        }
        view.addOnLayoutChangeListener(l)
        ViewCompat.requestApplyInsets(view)
        onDispose { view.removeOnLayoutChangeListener(l) }
    }

    // Reading keyTick during composition subscribes to it. Each layout change therefore recomposes
    // and invalidates the remembered pad below.
    val keyVersion = keyTick

    return remember(keyVersion, density.density, minPad, maxPad, orientation, left, top, right, bottom) {
        resolveDeviceCornerPad(view, density.density, minPad, maxPad)
    }
}

/**
 * For each edge, the larger of the safe-drawing inset and the cutout safe inset is converted to
 * dp. Then the corner pad and extra are added: the horizontal pad goes to left and right, the
 * vertical pad to top and bottom.
 */
@Composable
fun rememberPadSafeInsets(extra: Dp = 0.dp): PadSafeInsets {
    val corner = rememberDeviceCornerPad()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val configuration = LocalConfiguration.current
    val view = LocalView.current

    val systemInsets = WindowInsets.safeDrawing
    val root = ViewCompat.getRootWindowInsets(view)
    // When the view has no root insets or no cutout, this is null. Each edge then falls back to 0,
    // so max keeps the safe-drawing value.
    val cutout = root?.displayCutout

    val leftPx = max(systemInsets.getLeft(density, layoutDirection), cutout?.safeInsetLeft ?: 0)
    val rightPx = max(systemInsets.getRight(density, layoutDirection), cutout?.safeInsetRight ?: 0)
    val topPx = max(systemInsets.getTop(density), cutout?.safeInsetTop ?: 0)
    val bottomPx = max(systemInsets.getBottom(density), cutout?.safeInsetBottom ?: 0)

    val leftDp = with(density) { leftPx.toDp() }
    val rightDp = with(density) { rightPx.toDp() }
    val topDp = with(density) { topPx.toDp() }
    val bottomDp = with(density) { bottomPx.toDp() }

    return PadSafeInsets(
        left = leftDp + corner.horizontal + extra,
        top = topDp + corner.vertical + extra,
        right = rightDp + corner.horizontal + extra,
        bottom = bottomDp + corner.vertical + extra
    )
}


fun Modifier.padCornerSafe(extra: Dp = 0.dp): Modifier = composed {
    val insets = rememberPadSafeInsets(extra)
    this.then(
        Modifier.padding(
            start = insets.left,
            top = insets.top,
            end = insets.right,
            bottom = insets.bottom
        )
    )
}

/**
 * The reported system corner radius is preferred. Otherwise a manufacturer-based hint is used, and
 * source records which path was taken. Both axes receive the same pad.
 */
fun resolveDeviceCornerPad(
    view: View,
    density: Float,
    minPad: Dp = 12.dp,
    maxPad: Dp = 36.dp
): DeviceCornerPad {
    val systemCorner = readSystemCornerRadiusPx(view)
    val (radiusPx, source) = when {
        systemCorner > 0 -> systemCorner to "roundedCorner"
        else -> {
            val hintPx = oemCornerRadiusHintPx(density)
            // "fallback" is used only when the hint rounds to zero pixels. Otherwise the label
            // names the manufacturer and model.
            val src = if (hintPx > 0) "oem:" + Build.MANUFACTURER + "/" + Build.MODEL else "fallback"
            hintPx to src
        }
    }

    // Scale down using a divisor, then convert to dp and clamp
    val padPxScaled = (radiusPx / ROOT_CORNER_SCALE_DIVISOR).roundToInt().coerceAtLeast(0)
    // Example: radius 90px at density 3 gives 30px, which is 10dp, then clamped up to 12dp. Radius
    // 150px at density 2.75 gives 50px, which is about 18.2dp and stays as is.
    val padDp = (padPxScaled / density).dp.coerceIn(minPad, maxPad)
    return DeviceCornerPad(
        horizontal = padDp,
        vertical = padDp,
        maxRadiusPx = radiusPx,
        source = source
    )
}


/**
 * Returns 0 below API level S, or when the view is not attached and has no root insets. Otherwise
 * it returns the largest radius among the four corners, with absent corners counting as 0.
 */
private fun readSystemCornerRadiusPx(view: View): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 0
    val insets = view.rootWindowInsets ?: return 0
    var max = 0
    val corners = intArrayOf(
        android.view.RoundedCorner.POSITION_TOP_LEFT,
        android.view.RoundedCorner.POSITION_TOP_RIGHT,
        android.view.RoundedCorner.POSITION_BOTTOM_LEFT,
        android.view.RoundedCorner.POSITION_BOTTOM_RIGHT
    )
    for (pos in corners) {
        val rc = insets.getRoundedCorner(pos)
        max = max(max, rc?.radius ?: 0)
    }
    return max
}

/**
 * Matches lowercase manufacturer and brand substrings in the order of the when branches, so the
 * first match wins. Each estimate is a dp value multiplied by density and rounded. Unmatched
 * devices get 18dp, which is 54px at density 3.
 */
private fun oemCornerRadiusHintPx(density: Float): Int {
    val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
    val brand = Build.BRAND.orEmpty().lowercase()
    val model = Build.MODEL.orEmpty().lowercase()

    // Only manufacturer and brand are checked here. The model string is consulted in one branch
    // alone.
    fun has(list: List<String>): Boolean = list.any { manufacturer.contains(it) || brand.contains(it) }

    return when {
        has(listOf("vivo", "iqoo", "bbk")) -> (30f * density).roundToInt()
        has(listOf("oppo", "realme", "oneplus")) -> (28f * density).roundToInt()
        has(listOf("xiaomi", "redmi", "poco")) -> (26f * density).roundToInt()
        has(listOf("huawei", "honor")) -> (28f * density).roundToInt()
        manufacturer.contains("samsung") || brand.contains("samsung") -> {
            val isFold = model.contains("fold")
            val isFlip = model.contains("flip")
            ((if (isFold || isFlip) 22f else 22f) * density).roundToInt()
        }

        manufacturer.contains("google") || brand.contains("google") -> (20f * density).roundToInt()
        manufacturer.contains("motorola") || brand.contains("motorola") || manufacturer.contains("nothing") -> (24f * density).roundToInt()
        else -> (18f * density).roundToInt()
    }
}

/**
 * Uses the same edge computation as rememberPadSafeInsets. Start and end are always padded. Top
 * and bottom are padded only when their flag is set, and otherwise get zero, so extra is not added
 * to them either.
 */
fun Modifier.chromeSafePadding(
    includeTop: Boolean = false,
    includeBottom: Boolean = false,
    extra: Dp = 0.dp
): Modifier = composed {
    val corner = rememberDeviceCornerPad()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val configuration = LocalConfiguration.current
    val view = LocalView.current
    val systemInsets = WindowInsets.safeDrawing
    val root = ViewCompat.getRootWindowInsets(view)
    val cutout = root?.displayCutout

    val leftPx = max(systemInsets.getLeft(density, layoutDirection), cutout?.safeInsetLeft ?: 0)
    val rightPx = max(systemInsets.getRight(density, layoutDirection), cutout?.safeInsetRight ?: 0)
    val topPx = max(systemInsets.getTop(density), cutout?.safeInsetTop ?: 0)
    val bottomPx = max(systemInsets.getBottom(density), cutout?.safeInsetBottom ?: 0)

    val start = with(density) { leftPx.toDp() } + corner.horizontal + extra
    val end = with(density) { rightPx.toDp() } + corner.horizontal + extra
    val topPad = if (includeTop) with(density) { topPx.toDp() } + corner.vertical + extra else 0.dp
    val bottomPad = if (includeBottom) with(density) { bottomPx.toDp() } + corner.vertical + extra else 0.dp
    this.then(
        Modifier.padding(
            start = start,
            top = topPad,
            end = end,
            bottom = bottomPad
        )
    )
}
