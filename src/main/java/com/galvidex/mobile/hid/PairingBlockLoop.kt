package com.galvidex.mobile.hid

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * While in pairing mode: eject connected hosts that are pairing-blocked and drop a blocked preferred host.
 */
internal suspend fun HidTransport.runPairingBlockLoop() {
    // Stops when pairing mode ends or the coroutine is cancelled, rechecking every 700 ms.
    while (currentCoroutineContext().isActive && isPairingMode()) {
        for (device in hidBusyDevices().filter { isPairingBlocked(it.address) }) {
            ejectHost(device, false, "pairing-loop")
        }
        val preferred = preferredHostAddress.get()
        // The preferred lock is cleared only when that address itself is pairing-blocked.
        if (preferred != null && isPairingBlocked(preferred)) {
            clearPreferredLock()
        }
        delay(700)
    }
}
