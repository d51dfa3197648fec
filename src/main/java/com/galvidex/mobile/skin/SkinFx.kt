package com.galvidex.mobile.skin

/**
 * Declarative FX attached to a control:
 * - `hold_sprite` swaps to the active title while the finger is down
 * - `scroll_sprite` scrolls a sheet texture while held
 */
sealed class SkinFx {
    /**
     * Title names for the control this effect applies to.
     */
    abstract val titles: List<String>

    /** PNG filename for the active-sprite sheet. */
    abstract val sheet: String
    /**
     * At least 1 for any instance built by toSkinFx; entries with fewer frames are dropped.
     */
    abstract val frames: Int
    /**
     * True unless the sidecar layout is exactly "vertical", so a missing or unrecognised layout
     * falls back to horizontal.
     */
    abstract val horizontal: Boolean

    /** Key-press sprite, swapped to the active title while held. */
    data class HoldSprite(
        override val titles: List<String>,
        override val sheet: String,
        override val frames: Int,
        val fps: Int,
        override val horizontal: Boolean,
    ) : SkinFx()

    /** Scroll-bar treatment: a texture-atlas bar that scrolls along its axis while held. */
    data class ScrollSprite(
        override val titles: List<String>,
        override val sheet: String,
        override val frames: Int,
        override val horizontal: Boolean,
        /** Titles rotated while held. */
        val rotateTitles: List<String>,
        /** Degrees advanced per scroll tick. */
        val degreesPerTick: Float,
        /** Frames advanced per scroll tick. */
        val framesPerTick: Int,
    ) : SkinFx()
}
