package com.galvidex.mobile.ui.keys

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.ui.theme.localBrandScale

// ─────────────────────────────────────────────────────────────────────────────
// Scaling helpers
// ─────────────────────────────────────────────────────────────────────────────

/** Returns a Dp value scaled by the current brand scale. */
@Composable
private fun sDp(value: Float): Dp = (value * localBrandScale.current).dp

/** Returns an Sp value scaled by the current brand scale. */
@Composable
private fun sSp(value: Float): TextUnit = (value * localBrandScale.current).sp
