/*
 * Serializable skin list; absent fields decode as an empty list and schema version 1.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class ExternalSkinCatalog(
    val items: List<ExternalSkinRecord> = emptyList(),
    val schemaVersion: Int = 1,
)
