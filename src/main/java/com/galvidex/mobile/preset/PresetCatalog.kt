/*
 * Groups presets with the id of the active one, tagged with a schema version.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class PresetCatalog(
    val activePresetId: String,
    val presets: List<Preset>,
    val schemaVersion: Int = CURRENT_SCHEMA
) {
    companion object {
        /**
         * Used as schemaVersion whenever none is given, including when decoding.
         */
        const val CURRENT_SCHEMA = 14
    }
}
