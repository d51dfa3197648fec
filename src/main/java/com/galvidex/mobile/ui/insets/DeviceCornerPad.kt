package com.galvidex.mobile.ui.insets

import androidx.compose.ui.unit.Dp

/**
 * @property horizontal Horizontal padding
 * @property vertical Vertical padding
 * @property maxRadiusPx Corner radius in pixels
 * @property source Short description of which data source was used
 */
data class DeviceCornerPad(
    val horizontal: Dp,
    val vertical: Dp,
    val maxRadiusPx: Int,
    val source: String,
)
