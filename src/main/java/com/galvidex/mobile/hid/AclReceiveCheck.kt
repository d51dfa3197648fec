package com.galvidex.mobile.hid

import android.bluetooth.BluetoothDevice
import android.content.Intent
import kotlinx.coroutines.delay

/**
 * ACL event: once settled, reconnect the preferred host unless HID is unregistered
 * or the HID connection state is already in sync.
 */
internal suspend fun HidTransport.checkAclReceive(
    device: BluetoothDevice?,
    intent: Intent,
) {
    // Gives the ACL change a moment to settle before registration and connection state are read.
    delay(250)
    if (!registered) {
        // #region agent log
        HidDebugLog.log(
            "G", "HidTransport.kt:aclReceiver",
            "ACL while HID unregistered — Apple cannot attach keyboard",
            mapOf("addr" to device?.address, "action" to intent.action),
        )
        // #endregion
        return
    }
    // A true result means HID state is already in sync, so no reconnect is attempted.
    if (syncHidConnectionState()) {
        return
    }
    // Only non-Apple hosts with a stored preferred address get an active reconnect.
    if (!isAppleStyleHost() && preferredHostAddress.get() != null) {
        connectPreferredOnly()
    }
}
