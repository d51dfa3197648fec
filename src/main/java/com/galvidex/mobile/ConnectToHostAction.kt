package com.galvidex.mobile


/**
 * User tapped a PC row in the Connect sheet.
 * Refreshes the bonded-host list first, then delegates to the transport.
 */
internal suspend fun PingerViewModel.connectToHostJob(address: String) {
    run {
        DebugAgentLog.log(
            hypothesisId = "C",
            location = "PingerViewModel.kt:connectToHost",
            message = "user tapped connect",
            data = mapOf(
                "addr" to address,
                "host" to currentHost.name,
                "status" to transport.status.value.state.name,
                "diag" to transport.status.value.diagCode,
            ),
        )
        // Must stay ahead of connectToHost so the bonded-host list is refreshed before connecting.
        refreshBondedHosts()
        val ok = transport.connectToHost(address)
        // A false result is shown as needing HID registration; true only reports that connecting
        // began.
        if (!ok) toast(R.string.toast_need_register_hid) else toast(R.string.toast_connecting_selected_device)
    }
}
