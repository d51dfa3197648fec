package com.galvidex.mobile.hid

import kotlinx.coroutines.delay

/**
 * App status changed — reconnect the preferred host when registered without a host.
 */
internal suspend fun HidTransport.checkAppStatusChanged() {
    delay(350)
    // Short-circuiting means syncHidConnectionState runs only when registered with no host.
    if (hostDevice == null && registered && !syncHidConnectionState() &&
        !isAppleStyleHost()
    ) {
        connectPreferredOnly()
    }
}
