/*
 * Holds an immutable snapshot of the phase, the message shown to the user and the host, published
 * through a StateFlow.
 */
package com.galvidex.mobile.wifi

data class SettingsSyncStatus(
    val state: SettingsSyncState = SettingsSyncState.DISCONNECTED,
    val message: String = "设置端未连接",
    val hostAddress: String = "",
)
