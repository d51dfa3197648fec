package com.galvidex.mobile.hid

import kotlinx.coroutines.delay

/**
 * Flush the pending knob delta after [windowMs].
 */
internal suspend fun HidTransport.sendKnobDeltaAfter(windowMs: Long) {
    // Cancelling during the wait leaves the pending delta unflushed.
    delay(windowMs)
    flushPendingKnob()
}
