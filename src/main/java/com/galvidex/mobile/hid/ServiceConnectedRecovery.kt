package com.galvidex.mobile.hid

import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothProfile

/**
 * Recover HID after the BluetoothHidDevice proxy connects.
 */
internal suspend fun HidTransport.handleServiceConnected(proxy: BluetoothProfile) {
    // Throws ClassCastException if the proxy is not a BluetoothHidDevice.
    onHidProfileRecovered(proxy as BluetoothHidDevice)
}
