package com.galvidex.mobile.hid

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Await HID app registration matching [apple].
 *
 * @param apple registration kind the current registration must match.
 */
internal suspend fun HidTransport.awaitRegisteredOk(apple: Boolean): Boolean {
    // A registration from an older operation id does not count; polls every 100 ms.
    while (!(registered && registeredForApple == apple && applyRegisterOp == hidOpId.get())) {
        // Returns false if already cancelled; cancellation during delay throws instead.
        if (!currentCoroutineContext().isActive) return false
        delay(100)
    }
    return true
}
