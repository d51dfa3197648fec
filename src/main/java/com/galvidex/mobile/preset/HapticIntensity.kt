package com.galvidex.mobile.preset

enum class HapticIntensity {
    /**
     * Renaming an entry makes its old name resolve to MEDIUM in fromName.
     */
    OFF, LIGHT, MEDIUM, STRONG;

    companion object {
        // Case-insensitive lookup; unknown or null names fall back to MEDIUM.
        fun fromName(raw: String?): HapticIntensity =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: MEDIUM
    }
}
