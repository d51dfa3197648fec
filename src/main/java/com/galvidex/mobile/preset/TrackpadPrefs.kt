/*
 * Groups trackpad settings with defaults: sensitivity 1.0, natural scrolling on, and the
 * FOLLOW_HOST gesture profile.
 */
package com.galvidex.mobile.preset

data class TrackpadPrefs(
    val sensitivity: Float = 1.0f,
    val naturalScroll: Boolean = true,
    val gestureProfile: TrackpadGestureProfile = TrackpadGestureProfile.FOLLOW_HOST,
)
