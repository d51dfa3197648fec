package com.galvidex.mobile.preset

enum class TrackpadGestureProfile {
    /**
     * Default in TrackpadPrefs and the fromName fallback, so it must stay declared.
     */
    FOLLOW_HOST,

    WINDOWS,

    MAC,
    ;

    companion object {
        /** Case-insensitive lookup by name; unknown or null names fall back to [FOLLOW_HOST]. */
        fun fromName(raw: String?): TrackpadGestureProfile =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: FOLLOW_HOST
    }
}
