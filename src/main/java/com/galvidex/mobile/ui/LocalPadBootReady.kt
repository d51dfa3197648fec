/*
 * Optional callback for pad boot readiness; it is null unless provided.
 */
package com.galvidex.mobile.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalOnPadBootReady = staticCompositionLocalOf<(() -> Unit)?> { null }
