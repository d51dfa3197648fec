/*
 * Serializable record needing only id and name; dirName defaults to id, other fields to empty,
 * zero or false.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class ExternalSfxRecord(
    val id: String,
    val name: String,
    val author: String = "",
    val installedAt: Long = 0L,
    val dirName: String = id,
    val builtin: Boolean = false,
)
