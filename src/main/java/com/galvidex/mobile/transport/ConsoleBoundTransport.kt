package com.galvidex.mobile.transport

/**
 * Extension for transports that also accept control-surface events.
 * [InputTransport] stays input-only; callers branch on this type when
 * they need to send a [ControlEvent].
 */
interface ConsoleBoundTransport : InputTransport {
    /**
     * Only transports that implement this interface accept control events; plain InputTransport
     * callers cannot send them.
     */
    fun sendControlEvent(event: ControlEvent)
}
