/*
 * Holds a fill motion's track geometry, orientation, color, corner radius and layer as decoded
 * from JSON, and turns it into the UI's SpecMotion.Fill through toFill.
 */
package com.galvidex.mobile.skin

import com.galvidex.mobile.ui.SpecMotion
import kotlinx.serialization.Serializable

/**
 * Every field except title has a default, so an object holding only title still decodes, taking
 * borderRadius 999 and zIndex 5.
 */
@Serializable
data class SpecMotionFillDto(
    val title: String,
    val trackLeft: Float = 0f,
    val trackTop: Float = 0f,
    val trackW: Float = 0f,
    val trackH: Float = 0f,
    val horizontal: Boolean = true,
    val fromBottom: Boolean = true,
    val createColor: String? = null,
    val borderRadius: Float = 999f,
    val zIndex: Int = 5,
    val trackTitle: String = "",
) {
    /**
     * Passes the fields to SpecMotion.Fill by name, so their order here does not matter.
     */
    fun toFill(): SpecMotion.Fill = SpecMotion.Fill(
        title         = title,
        trackLeft     = trackLeft,
        trackTop      = trackTop,
        trackW        = trackW,
        trackH        = trackH,
        horizontal    = horizontal,
        fromBottom    = fromBottom,
        createColor   = createColor,
        borderRadius  = borderRadius,
        zIndex        = zIndex,
    )
}
