/*
 * Sends typed text to the console. ASCII-only text goes over the view model's current transport.
 * Other text goes over the wifi transport, which is connected first when it is not already
 * connected. A toast is set when no console address is known or when the wifi send reports
 * failure.
 */
package com.galvidex.mobile

import android.app.Application
import com.galvidex.mobile.transport.TransportConnectionState

internal class InjectTextDelta(private val text: String, private val viewModel: PingerViewModel) {
    suspend fun run() {
        // Plain ASCII goes through the active transport; anything beyond
        // ASCII has to be sent over the wifi transport.
        val onlyAscii = text.none { it.code > 0x7F }
        if (onlyAscii) {
            viewModel.transport.injectText(text, false)
        } else {
            if (viewModel.consoleIp.isBlank()) {
                viewModel._toast.value = viewModel.getApplication<Application>().getString(
                    R.string.portrait_ime_need_wifi,
                )
                // A blank address leaves nothing to connect to, so no connection is tried.
                return
            }
            if (viewModel.wifiTransport.status.value.state !=
                TransportConnectionState.CONNECTED
            ) {
                viewModel.wifiTransport.connect()
            }
            val sent = viewModel.wifiTransport.injectText(text, false)
            if (!sent) {
                viewModel._toast.value = viewModel.getApplication<Application>().getString(
                    R.string.portrait_ime_need_wifi,
                )
            }
        }
    }
}
