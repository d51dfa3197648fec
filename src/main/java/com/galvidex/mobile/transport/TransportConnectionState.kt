/*
 * Connection phases reported through TransportStatus.state, whose default is DISCONNECTED.
 */
package com.galvidex.mobile.transport

enum class TransportConnectionState {
    DISCONNECTED,
    REGISTERING,
    READY_TO_PAIR,
    CONNECTING,
    CONNECTED,
    ERROR,
}
