/*
 * Defines Bluetooth and WiFi transport modes, each with a Chinese display title.
 */
package com.galvidex.mobile.preset

enum class TransportMode {
    BLUETOOTH,
    WIFI;

    val titleZh: String
        get() = when (this) {
            BLUETOOTH -> "蓝牙键盘"
            WIFI -> "WiFi 伴生"
        }

    companion object {
        /**
         * Matching ignores case, so "wifi" gives WIFI; null or unrecognized names fall back to
         * BLUETOOTH.
         */
        fun fromName(raw: String?): TransportMode {
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: BLUETOOTH
        }
    }
}
