/*
 * Serializable pack data with a fixed format tag and version, plus optional layout, preset, base
 * skin, preset list and named layouts.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class PingerSharePack(
    val format: String = "pinger-mobile-pack",
    val version: Int = 2,
    val layout: PhoneLayout? = null,
    val preset: Preset? = null,
    val baseSkin: String? = null,
    val presets: List<Preset>? = null,
    val namedLayouts: List<NamedSkinLayout>? = null
) {
    companion object {
        /**
         * Holds the same string as the format property's default value.
         */
        const val FORMAT = "pinger-mobile-pack"
    }
}
