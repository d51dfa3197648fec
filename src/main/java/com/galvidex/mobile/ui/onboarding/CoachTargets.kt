package com.galvidex.mobile.ui.onboarding

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/**
 * Guide anchors. Screen sections report their bounds here under a key, and
 * the guide resolves [GuideStep.targets] against this map.
 */
object CoachTargets {
    /**
     * Keys must match between coachTarget callers and step targets.
     */
    const val StatusPanel = "coach.statusPanel"
    const val Discover = "coach.discover"
    const val Host = "coach.host"
    const val Connect = "coach.connect"
    const val Hid = "coach.hid"

    // Snapshot state, so readers recompose when a target's bounds change.
    private val rects = mutableStateMapOf<String, Rect>()

    /**
     * Null until a section using this key has been positioned, or after clear.
     */
    fun rect(key: String): Rect? = rects[key]

    /** Bounding box of every listed target that's currently measured. */
    fun union(keys: List<String>): Rect? =
        keys.mapNotNull { rects[it] }.reduceOrNull { a, b ->
            Rect(
                minOf(a.left, b.left), minOf(a.top, b.top),
                maxOf(a.right, b.right), maxOf(a.bottom, b.bottom),
            )
        }

    internal fun put(key: String, rect: Rect) {
        // Skipping equal bounds avoids a state write on every layout pass that reports unchanged
        // bounds.
        if (rects[key] != rect) rects[key] = rect
    }

    /** Drops all tracked target bounds. */
    fun clear() = rects.clear()
}
