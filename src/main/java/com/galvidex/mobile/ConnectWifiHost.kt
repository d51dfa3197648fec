/*
 * Checks a PC address, saves it with the port, updates the model's console fields and starts the
 * Wi-Fi companion connection.
 */
package com.galvidex.mobile

import com.galvidex.mobile.wifi.WifiHostEndpoint

internal suspend fun PingerViewModel.connectWifiHost(ip: String, port: Int) {
    // If normalizeHost gives null, the trimmed input is used and wsRequestOrNull decides whether
    // it is valid; nothing is saved when it is rejected.
    val normalized = WifiHostEndpoint.normalizeHost(ip) ?: ip.trim()
    if (WifiHostEndpoint.wsRequestOrNull(normalized, port) == null) {
        toast(R.string.toast_invalid_pc_ip)
        return
    }
    transportModeRepository.setHostIp(normalized)
    transportModeRepository.setHostPort(port)
    consoleIp = normalized
    consolePort = port
    connectWifiCompanions()
    toast(R.string.toast_connecting_wifi_helper, normalized, port)
}
