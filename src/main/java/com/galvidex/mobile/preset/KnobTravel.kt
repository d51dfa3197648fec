/*
 * Serializable enum selecting how far a knob control may turn.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
enum class KnobTravel { CONTINUOUS, LIMITED_0_100 }
