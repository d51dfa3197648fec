/*
 * Serializable holder of ExternalSfxRecord items; omitted fields decode to an empty list and
 * schemaVersion 1.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class ExternalSfxCatalog(
    val items: List<ExternalSfxRecord> = emptyList(),
    val schemaVersion: Int = 1,
)
