package com.galvidex.mobile.ui

import kotlin.math.abs

/**
 * Animates a widget's visual parts in step with its value. Parts are located by their node title.
 */
sealed class SpecMotion {
    /** Turns [rotateTitles] around ([pivotX],[pivotY]) as the value goes 0→100. */
    data class Knob(
            val rotateTitles: List<String>,
            val valueTitle: String?,
            val pivotX: Float,
            val pivotY: Float,
            // value 0 → this angle.
            val degAt0: Float = -135f,
            val degAt100: Float = 135f,
            val restValue: Int = 50,
            val hubTitle: String? = null
    ) : SpecMotion()

    /**
     * Moves [thumbTitles] from ([x0],[y0]) at value 0 to ([x100],[y100]) at value 100 over the fixed
     * [trackTitle] layer; [fill] and [scrollTexture] are optional extra drives.
     */
    data class Fader(
            val thumbTitles: List<String>,
            val valueTitle: String?,
            val restValue: Int,
            val x0: Float,
            val y0: Float,
            val x100: Float,
            val y100: Float,
            val trackTitle: String,
            val stockTrackL: Float,
            val stockTrackT: Float,
            val stockTrackW: Float,
            val stockTrackH: Float,
            val fill: Fill? = null,
            val scrollTexture: ScrollTexture? = null
    ) : SpecMotion() {

        /** True when the travel is at least as long vertically as horizontally. */
        fun isVertical(): Boolean = abs(y100 - y0) >= abs(x100 - x0)

        /**
         * Returns [scrollTexture] as given, with no defaults filled in, so the result is null
         * whenever the fader was built without one.
         */
        fun resolvedScrollTexture(): ScrollTexture? = scrollTexture
    }

    /** Progress-driven fill shape on a slider track. */
    data class Fill(
            val title: String,
            val trackLeft: Float,
            val trackTop: Float,
            val trackW: Float,
            val trackH: Float,
            val horizontal: Boolean,
            /** Anchor the grow end to the track's bottom (vertical) instead of its top. */
            val fromBottom: Boolean = true,
            val createColor: String? = null,
            val borderRadius: Float = 999f,
            val zIndex: Int = 5
    )

    /**
     * Scrolling rib layer inside a clipped track, with a primary ([clipL]...) and a secondary
     * ([clip2L]...) clip rectangle.
     */
    data class ScrollTexture(
            val trackTitle: String = "",
            /** px between ribs along scroll. */
            val pitchPx: Float = 14f,
            /** px scrolled per unit of progress. */
            val pxPerUnit: Float = 2f,
            /** Scrolls along the horizontal axis instead of the vertical. */
            val horizontal: Boolean = false,
            val ribColor: String = "rgba(255,255,255,0.16)",
            val ribThickness: Float = 3f,
            val insetRatio: Float = 0.2f,
            val showOnlyWhenMoved: Boolean = true,
            val overlayTitle: String = "__pinger_scroll_ribs",
            val sheet: String = "",
            val clipL: Float = -1f,
            val clipT: Float = -1f,
            val clipW: Float = -1f,
            val clipH: Float = -1f,
            val clipRx: Float = 0f,
            val clip2L: Float = -1f,
            val clip2T: Float = -1f,
            val clip2W: Float = -1f,
            val clip2H: Float = -1f,
            val clip2Rx: Float = 0f
    )
}
