package com.galvidex.mobile.ui.splash

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Holds resolved geometry values only, with no logic; internal, so the splash drawing in
 * PingerSplash.kt can read it.
 */
internal class SplashLayout(
    val p: Rect,
    val knobCenter: Offset,
    val knobRadius: Float,
    val barW: Float,
    val barH: Float,
    val barR: Float,
    val barInset: Float,
    val wordSize: Float,
    val wordAnchorX: Float,
    val wordBaseline: Float,
    val wordCentered: Boolean,
    val statusSize: Float,
    val statusBaseline: Float,
    val tickRadius: Float,
    val tickDot: Float,
    val scale: Float,
    )
