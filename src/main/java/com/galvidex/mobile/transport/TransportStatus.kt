package com.galvidex.mobile.transport

/**
 * Every field has a default, so TransportStatus() means disconnected, with no host, no bonded
 * hosts and no diagnostic. Change single fields with copy().
 */
data class TransportStatus(
    val state: TransportConnectionState = TransportConnectionState.DISCONNECTED,
    /** Human-readable detail for connected host or failure. */
    val message: String = "",
    /** Remembered host address, when the transport has one. */
    val hostAddress: String? = null,
    /** Transport-specific connected or last known host name, when available. */
    val hostName: String? = null,
    /** Transport-specific locally advertised identity, when available. */
    val localBluetoothName: String? = null,
    /** Cached list of bonded hosts. */
    val bondedHosts: List<BondedHost> = emptyList(),
    /** Machine-readable diagnostic code, or null when not applicable. */
    val diagCode: String? = null,
    /** True when renaming the local Bluetooth identity is blocked. */
    val renameBlocked: Boolean = false,
)
