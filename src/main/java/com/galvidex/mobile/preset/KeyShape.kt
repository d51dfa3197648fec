/*
 * Serializable set of shapes a key can be drawn with.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
enum class KeyShape { PILL_H, PILL_V, ROUND, WHEEL }
