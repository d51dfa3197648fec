/*
 * Serializable skin entry: only id and name are required, and dirName defaults to the id.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class ExternalSkinRecord(
    val id: String,
    val name: String,
    val author: String = "",
    val installedAt: Long = 0L,
    val dirName: String = id,
)
