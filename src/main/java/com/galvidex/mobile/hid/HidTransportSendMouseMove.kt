/*
 * Suspends for `wait` milliseconds, then flushes any pending mouse movement held by the transport.
 */
package com.galvidex.mobile.hid

import kotlinx.coroutines.delay

internal suspend fun HidTransport.sendMouseMoveAfterDelay(wait: Long) {
    delay(wait)
    flushPendingMouseMove()
}
