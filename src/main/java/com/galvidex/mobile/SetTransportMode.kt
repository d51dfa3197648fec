package com.galvidex.mobile

import android.app.Application
import com.galvidex.mobile.preset.TransportMode

/** Swap Bluetooth ↔ Wi‑Fi; releases both transports before storing the new mode. */
suspend fun setTransportMode(mode: TransportMode, model: PingerViewModel) {
    // Switching to Wi-Fi unregisters HID fully; Bluetooth keeps registration and only releases
    // connections. Wi-Fi is released either way, before the mode is stored.
    if (mode == TransportMode.WIFI) model.hidTransport.unregisterFully()
    else model.hidTransport.releaseAll()
    model.wifiTransport.releaseAll()
    model.transportModeRepository.setMode(mode)
    model.currentMode = mode
    model._toast.value = model.getApplication<Application>().getString(when (mode) {
        TransportMode.BLUETOOTH -> R.string.transport_bluetooth
        TransportMode.WIFI -> R.string.transport_wifi
    })
    // With a console address already known, bring the Wi-Fi companions up right away.
    if (mode == TransportMode.WIFI && model.consoleIp.isNotBlank()) {
        model.connectWifiCompanions()
    }
}
