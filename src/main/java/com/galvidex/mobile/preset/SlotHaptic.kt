/*
 * Per-slot haptic choice, turned into a HapticIntensity by toIntensityOrNull.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
enum class SlotHaptic {
    FOLLOW,
    OFF,
    LIGHT,
    MEDIUM,
    STRONG,
    ;

    fun toIntensityOrNull(): HapticIntensity? = when (this) {
        // FOLLOW has no intensity of its own, so it yields null.
        FOLLOW -> null
        OFF -> HapticIntensity.OFF
        LIGHT -> HapticIntensity.LIGHT
        MEDIUM -> HapticIntensity.MEDIUM
        STRONG -> HapticIntensity.STRONG
    }
}
