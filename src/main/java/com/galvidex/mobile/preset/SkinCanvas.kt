/*
 * Serializable canvas size that defaults to 880 by 406.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class SkinCanvas(
    val w: Int = 880,
    val h: Int = 406,
)
