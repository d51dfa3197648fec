/*
 * Keeps the HID foreground service in step with the transport status. The service runs while the
 * transport is registering, ready to pair, connecting or connected. It stops on disconnect or
 * error.
 */
package com.galvidex.mobile

import android.app.Application
import com.galvidex.mobile.hid.HidForegroundService
import com.galvidex.mobile.hid.OemHidProfile
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.transport.TransportStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TransportStatusCollector(
    private val app: Application,
) : FlowCollector<TransportStatus> {
    override suspend fun emit(value: TransportStatus) {
        // When the device profile turns off the foreground service, every status stops it, so a
        // service started earlier is shut down too.
        if (!OemHidProfile.enableForegroundService()) {
            HidForegroundService.stop(app)
            return
        }
        when (value.state) {
            TransportConnectionState.REGISTERING,
            TransportConnectionState.READY_TO_PAIR,
            TransportConnectionState.CONNECTING,
            TransportConnectionState.CONNECTED,
            -> HidForegroundService.startIfNeeded(app)
            // A disconnect or an error stops the service.
            TransportConnectionState.DISCONNECTED,
            TransportConnectionState.ERROR,
            -> HidForegroundService.stop(app)
        }
    }
}
