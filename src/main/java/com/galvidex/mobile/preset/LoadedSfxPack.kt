/*
 * Holds one sound-effect pack's decoded samples, with the key-down and key-up samples optional.
 */
package com.galvidex.mobile.preset

data class LoadedSfxPack(
    val id: String,
    val name: String,
    val keyTap: PsndCodec.Sample,
    val scrollTick: PsndCodec.Sample,
    val keyDown: PsndCodec.Sample?,
    val keyUp: PsndCodec.Sample?,
)
