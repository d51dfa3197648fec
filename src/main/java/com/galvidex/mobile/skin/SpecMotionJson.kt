package com.galvidex.mobile.skin

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.ui.SpecMotion
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object SpecMotionJson {

    // Tolerant of unknown keys and lenient syntax; polymorphic types use "type".
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        classDiscriminator = "type"
    }

    /**
     * Parse a JSON map of control keys to motion specs. Keys that are not a
     * known [ControlId] are silently dropped.
     */
    fun parseMap(raw: String): Map<ControlId, SpecMotion> {
        // Decoding blank input would throw, so it yields an empty map instead.
        if (raw.isBlank()) return emptyMap()
        // Malformed JSON or an undecodable spec value still throws here.
        val rawMap = json.decodeFromString(
            MapSerializer(
                String.serializer(),
                SpecMotionDto.serializer(),
            ),
            raw,
        )
        return rawMap.entries.mapNotNull { (key, dto) ->
            val id = runCatching { ControlId.valueOf(key) }.getOrNull()
            id?.let { it to dto.toSpecMotion() }
        }.toMap()
    }
}
