/*
 * Converts share packs to and from JSON. build chooses the layout and preset to include, encode
 * serializes with the shared settings, and decode parses and validates.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.json.Json

object SharePackCodec {
    val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    fun encode(pack: PingerSharePack): String = json.encodeToString(PingerSharePack.serializer(), pack)

    fun decode(raw: String): Result<PingerSharePack> = runCatching {
        val pack = json.decodeFromString(PingerSharePack.serializer(), raw)
        // Accepts a pack whose format tag matches or that carries a layout or preset; otherwise
        // the failure ends up in the returned Result.
        require(
            pack.format == "pinger-mobile-pack" ||
            pack.layout != null ||
            pack.preset != null
        ) { "无法识别的分享文件" }
        pack
    }

    fun build(
        layout: PhoneLayout?,
        preset: Preset?,
        includeLayout: Boolean = true,
        includePreset: Boolean = true,
    ): PingerSharePack {
        val presetOut = if (includePreset && preset != null) {
            // Gives the shared preset a new id, e.g. id "a" at millis 1234567 becomes
            // "imported-a-34567".
            preset.copy(
                id = "imported-${preset.id ?: "custom"}-${System.currentTimeMillis() % 100_000}",
                name = "${preset.name ?: "导入预设"} (导入)",
            )
        } else null
        return PingerSharePack(
            layout = if (includeLayout) layout else null,
            preset = presetOut,
        )
    }
}
