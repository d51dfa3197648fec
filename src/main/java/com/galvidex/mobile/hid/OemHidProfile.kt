/*
 * Derives HID connection timing and report-rate throttles from the device maker and brand, and
 * stores one opt-in flag in private shared preferences. Every query re-reads the Build strings and
 * rescans its token list, so nothing is cached. Vivo-family devices get throttled mouse and
 * haptic-clock reports and the foreground service. A wider laggy set gets longer ACL-to-HID waits
 * and more soft-connect attempts and polls.
 */
package com.galvidex.mobile.hid

import android.content.Context
import android.os.Build

/** OEM-specific HID connect and report-rate tuning. */
object OemHidProfile {

    private fun oemTokens(): Pair<String, String> {
        val maker = Build.MANUFACTURER.orEmpty().lowercase()
        val brand = Build.BRAND.orEmpty().lowercase()
        return maker to brand
    }

    /**
     * Matches by substring against either field, so a device whose brand alone is "realme" still
     * counts as laggy.
     */
    private fun matchesAny(vararg tokens: String): Boolean {
        val (maker, brand) = oemTokens()
        return tokens.any { maker.contains(it) || brand.contains(it) }
    }

    fun isVivoFamily(): Boolean = matchesAny("vivo", "iqoo", "bbk")

    fun isLaggyOem(): Boolean = matchesAny(
        "vivo", "iqoo", "bbk", "oppo", "realme", "oneplus",
        "xiaomi", "redmi", "poco", "huawei", "honor", "samsung",
    )

    /** Min spacing between mouse HID reports (0 = no throttle). Others stay flat-out. */
    fun mouseMinIntervalMs(): Long = if (isVivoFamily()) 12L else 0L

    fun rotaryMinIntervalMs(): Long = 0L
    fun hapticClockMinIntervalMs(): Long = if (isVivoFamily()) 40L else 0L

    /** Foreground service is only enabled on the vivo family. */
    fun enableForegroundService(): Boolean = isVivoFamily()

    /** Max wait from ACL link to HID connection (ms). */
    fun aclToHidMaxWaitMs(appleHost: Boolean): Long {
        // The Apple-host flag and the laggy check together pick the wait: 7000 ms for both, 5000
        // for an Apple host only, 3500 for a laggy OEM only, otherwise 900.
        val laggy = isLaggyOem()
        return when {
            appleHost && laggy -> 7000L
            appleHost -> 5000L
            laggy -> 3500L
            else -> 900L
        }
    }

    /**
     * A laggy OEM gets 4 attempts and 12 polls, and every other device gets 3 and 10.
     */
    fun softConnectAttempts(): Int = if (isLaggyOem()) 4 else 3
    fun softConnectPolls(): Int = if (isLaggyOem()) 12 else 10
    fun hardPathExtraAttempts(): Int = 1
    fun hardPathExtraPolls(): Int = 8
    fun aclToHidPollMs(appleHost: Boolean): Long = if (appleHost) 250L else 180L

    private const val PREFS = "hid_transport"

    /** Opt-in QoS experiments (default off). */
    const val PREF_EXPERIMENTAL_QOS = "experimental_hid_qos"

    /**
     * Returns false until setExperimentalQos has stored a value.
     */
    fun experimentalQosEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(PREF_EXPERIMENTAL_QOS, false)

    /**
     * apply() writes in the background, so a read in the same process sees the new value at once.
     */
    fun setExperimentalQos(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(PREF_EXPERIMENTAL_QOS, enabled).apply()
    }
}
