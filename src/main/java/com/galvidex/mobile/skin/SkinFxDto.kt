/*
 * Models two kinds of sprite-sheet effect as a sealed serializable hierarchy, so
 * kotlinx.serialization picks the subclass by its serial name.
 */
package com.galvidex.mobile.skin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class SkinFxDto {

    @Serializable
    @SerialName("hold_sprite")
    data class HoldSprite(
        val titles: List<String> = emptyList(),
        val sheet: String,
        val frames: Int = 1,
        val fps: Int = 12,
        val layout: String = "horizontal"
    ) : SkinFxDto()

    @Serializable
    @SerialName("scroll_sprite")
    data class ScrollSprite(
        val titles: List<String> = emptyList(),
        val sheet: String,
        val frames: Int = 1,
        val layout: String = "horizontal",
        val rotateTitles: List<String> = emptyList(),
        val degreesPerTick: Float = 12f,
        val framesPerTick: Int = 1
    ) : SkinFxDto()
}
