package com.galvidex.mobile.skin

import com.galvidex.mobile.ui.SpecMotion
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

fun SpecMotionDto.toSpecMotion(): SpecMotion = when (this) {
    is SpecMotionDto.Fader -> SpecMotion.Fader(
        // thumbTitles first; thumbTitle is appended when not already listed.
        thumbTitles = buildList {
            // Order and any duplicates already in thumbTitles are kept.
            addAll(thumbTitles)
            // Example: ["a","b"] with thumbTitle "b" stays ["a","b"], with "c" it becomes
            // ["a","b","c"], and with null it stays ["a","b"].
            thumbTitle?.let { if (it !in this) add(it) }
        },
        valueTitle = valueTitle,
        restValue = restValue,
        x0 = x0,
        y0 = y0,
        x100 = x100,
        y100 = y100,
        trackTitle = trackTitle,
        stockTrackL = stockTrackL,
        stockTrackT = stockTrackT,
        stockTrackW = stockTrackW,
        stockTrackH = stockTrackH,
        fill = fill?.toFill(),
        scrollTexture = scrollTexture?.toScrollTexture(),
    )
    is SpecMotionDto.Knob -> SpecMotion.Knob(
        rotateTitles = rotateTitles,
        valueTitle = valueTitle,
        pivotX = pivotX,
        pivotY = pivotY,
        degAt0 = degAt0,
        degAt100 = degAt100,
        restValue = restValue,
        hubTitle = hubTitle,
    )
}

/**
 * Spec-file motion descriptors: a polymorphic [Fader] ("fader") or [Knob] ("knob").
 */
@Serializable
sealed class SpecMotionDto {

    /**
     * "fader" is the discriminator value that selects this subtype when decoding, so renaming it
     * breaks existing spec files. Every field has a default, so any key may be left out. With all
     * four thumb positions left at 0, the thumb's value-0 and value-100 positions coincide.
     */
    @Serializable
    @SerialName("fader")
    data class Fader(
        /// Titles of the thumb pieces; empty = none.
        val thumbTitles: List<String> = emptyList(),
        /// Single thumb piece title; null = none.
        val thumbTitle: String? = null,
        /// Title of the value leaf; null = none.
        val valueTitle: String? = null,
        /// Rest value (base = 50).
        val restValue: Int = 50,
        /// Thumb positions at value 0 and at value 100.
        val x0: Float = 0f,
        val y0: Float = 0f,
        val x100: Float = 0f,
        val y100: Float = 0f,
        /// Track leaf title; "" = none.
        val trackTitle: String = "",
        /// Stock track box.
        val stockTrackL: Float = 0f,
        val stockTrackT: Float = 0f,
        val stockTrackW: Float = 0f,
        val stockTrackH: Float = 0f,
        /// The fill descriptor; null = no fill.
        val fill: SpecMotionFillDto? = null,
        /// The fader's scroll texture; null = none.
        val scrollTexture: SpecScrollTextureDto? = null,
    ) : SpecMotionDto()

    /**
     * "knob" is the discriminator value that selects this subtype. The default angles span 270
     * degrees, from -135 to 135.
     */
    @Serializable
    @SerialName("knob")
    data class Knob(
        /// Pieces that rotate with the knob value; empty = none.
        val rotateTitles: List<String> = emptyList(),
        /// Title of the value leaf; null = none.
        val valueTitle: String? = null,
        /// Rotation pivot.
        val pivotX: Float = 0f,
        val pivotY: Float = 0f,
        /// Knob-0 / knob-100 angles in degrees.
        val degAt0: Float = -135f,
        val degAt100: Float = 135f,
        /// Rest value (base = 50).
        val restValue: Int = 50,
        /// Hub leaf title; null = none.
        val hubTitle: String? = null,
    ) : SpecMotionDto()
}
