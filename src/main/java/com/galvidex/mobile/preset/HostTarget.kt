package com.galvidex.mobile.preset

/** The kind of computer or device the phone sends its keys to. */
enum class HostTarget(val displayName: String, val shortName: String, val effectivePlatform: Platform) {
    WINDOWS("Windows", "Win", Platform.WINDOWS),
    MAC("macOS", "Mac", Platform.MAC),
    IOS("iPadOS / iOS", "iOS", Platform.MAC),
    ANDROID("Android", "Android", Platform.WINDOWS);

    companion object {
        /** The stored name back to its entry; nothing stored, or an unknown name, is Windows. */
        fun fromName(raw: String?): HostTarget = entries.firstOrNull { it.name == raw } ?: WINDOWS
    }
}
