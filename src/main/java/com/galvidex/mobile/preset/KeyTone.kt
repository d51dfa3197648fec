/*
 * Serializable light or dark colour tone for a key.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
enum class KeyTone { LIGHT, DARK }
