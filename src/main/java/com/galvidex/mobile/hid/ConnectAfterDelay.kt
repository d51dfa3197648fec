package com.galvidex.mobile.hid

import kotlinx.coroutines.delay

/**
 * Connect to the preferred host after a short delay.
 */
internal suspend fun HidTransport.connectAfterDelay() {
    // Cancelling the calling coroutine during this wait skips the connect.
    delay(200)
    connectPreferredOnly()
}
