/*
 * Turns a JSON object keyed by control name into an insertion-ordered map of ControlId to SkinFx,
 * decoding each value as a SkinFxDto and validating it through toSkinFx.
 */
package com.galvidex.mobile.skin

import com.galvidex.mobile.preset.ControlId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** Parses sidecar JSON into control→[SkinFx]. Unknown control keys and invalid entries are skipped. */
object SkinFxJson {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // Polymorphic values are told apart by their "type" field.
        classDiscriminator = "type"
    }

    fun parseMap(raw: String): Map<ControlId, SkinFx> {
        val root = json.parseToJsonElement(raw).jsonObject
        val out = linkedMapOf<ControlId, SkinFx>()
        for ((key, value) in root) {
            // An unknown key, an undecodable value or one toSkinFx rejects skips only that entry,
            // but a root that is not a JSON object still throws.
            val id = runCatching { ControlId.valueOf(key) }.getOrNull() ?: continue
            val dto = runCatching { json.decodeFromJsonElement(SkinFxDto.serializer(), value) }.getOrNull() ?: continue
            out[id] = dto.toSkinFx() ?: continue
        }
        return out
    }
}
