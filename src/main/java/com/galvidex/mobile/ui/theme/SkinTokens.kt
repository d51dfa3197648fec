package com.galvidex.mobile.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Visual tokens for one controller skin.
 */
data class SkinTokens(
    val skin: ControllerSkin,
    // screen + panel
    val bgTop: Color,
    val bgBottom: Color,
    val panelFill: Color,
    val panelRadius: Dp,
    // skinned pill / button faces
    val keyFill: Color,
    val keyFillLight: Color,
    val keyFillPressed: Color,
    val keyGradient: List<Color>,   // brush colors for the pill/square button face
    val keyRadiusPill: Dp,          // pill/button corner radius
    val keyRadiusBlock: Dp,         // block-shaped control corners
    val keyBorderWidth: Dp,         // pill/block outline width
    val keyBorder: Color,
    val textPrimary: Color,         // label text on a face
    val textMuted: Color,
    val accent: Color,
    val accentOn: Color,
    val needle: Color,
    val groove: Color,
    val wheelSeat: Color,
    val wheelCap: Color,
    // shadow
    val dropShadow: Color,
    val dropY: Dp,
    val dropBlur: Dp,
    // inner highlight rim
    val innerTop: Color,
    val innerBottom: Color,
    // modal scrim
    val scrim: Color,
    // read-only chip fill
    val chip: Color,
    // how the key face is rendered
    val finish: KeyFinish,
    val hardShadowOffset: Dp = 0.dp,
)
