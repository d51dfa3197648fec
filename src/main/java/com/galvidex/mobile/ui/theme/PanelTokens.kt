package com.galvidex.mobile.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Размеры, доли и длительности панели контроллера.
 */
object PanelTokens {
    // — Высота/позиция —
    const val heightFraction: Float = 0.93f
    const val insetFraction: Float = 0.016f

    // — Геометрия —
    val radius: Dp = 32.dp
    val maxPresets: Dp = 480.dp
    val maxStatus: Dp = 380.dp
    val maxEdit: Dp = 960.dp
    val padding: Dp = 28.dp
    val rowHeight: Dp = 46.dp
    val rowGap: Dp = 10.dp
    val tileHeight: Dp = 68.dp
    val tileColGap: Dp = 26.dp
    val tileRowGap: Dp = 10.dp
    val keyCodeHeight: Dp = 26.dp
    val keyCodeRadius: Dp = 8.dp
    val pressShift: Dp = 2.dp

    /** Минимальный размер зоны касания. */
    val touchMin: Dp = 44.dp
    val keyGap: Dp = 8.dp

    // — Доли ширины панели —
    const val wPresets: Float = 0.49f
    /**
     * These are fractions of the panel width. wPresets + wStatus = 0.99, just under the full
     * width.
     */
    const val wStatus: Float = 0.5f
    const val wEdit: Float = 0.97f

    // — Доля высоты панели редактирования —
    const val editHeightFraction: Float = 0.71f

    // — Длительности анимаций, мс —
    const val sheetMs: Int = 260
    /**
     * A 120 ms press finishes in under half of the 260 ms sheetMs.
     */
    const val pressMs: Int = 120
}
