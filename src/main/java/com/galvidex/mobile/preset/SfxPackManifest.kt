package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * Manifest of a sound (sfx) pack: its format tag and version, identity, descriptive metadata
 * and the samples it provides.
 */
@Serializable
data class SfxPackManifest(
    val format: String = FORMAT,
    val formatVersion: Int = CURRENT_FORMAT_VERSION,
    val id: String,
    val name: String,
    val author: String = "",
    val description: String = "",
    val license: String = "",
    val samples: SfxSampleMap = SfxSampleMap(),
) {
    companion object {
        /**
         * Default for format, so every manifest built without an explicit tag carries this value.
         */
        const val FORMAT = "pinger-sfx"
        /**
         * Default formatVersion given to manifests created in code.
         */
        const val CURRENT_FORMAT_VERSION = 1
        const val MAX_SUPPORTED_FORMAT_VERSION = 1
    }
}
