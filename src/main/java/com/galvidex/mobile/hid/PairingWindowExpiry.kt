package com.galvidex.mobile.hid

import kotlinx.coroutines.delay

/**
 * Pairing window elapsed — end registration hold when no pairing mode is active.
 */
internal suspend fun HidTransport.expirePairingWindow(pairingWindowSeconds: Int) {
    // Waits five seconds past the window; 30 seconds gives 35000 ms.
    delay(pairingWindowSeconds * 1000L + 5000L)
    if (!isPairingMode()) {
        holdHidRegistration = false
    }
}
