/*
 * Keeps a UiState, a ScrollState and the status callbacks given at construction, and when invoked
 * inside composition draws StatusPanel with them. Every field is a val set once, so showing newer
 * state or other callbacks takes a new instance.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.TransportMode

/** Content of the status sheet: forwards every callback unchanged to [StatusPanel]. */
internal class ControllerSheetOverlayLambda5(
    private val state: UiState,
    private val statusScroll: ScrollState,
    private val onSelectHost: (HostTarget) -> Unit,
    private val onRegisterHid: () -> Unit,
    private val onDiscoverable: () -> Unit,
    private val onOpenBluetoothSettings: () -> Unit,
    private val onDisconnect: () -> Unit,
    private val onSwitchDevice: () -> Unit,
    private val onConnectHost: (String) -> Unit,
    private val onForgetHost: (String) -> Unit,
    private val onRefreshBonded: () -> Unit,
    private val onSelectTransportMode: (TransportMode) -> Unit,
    private val onSetConsoleHostIp: (String) -> Unit,
    private val onSetConsoleHostPort: (Int) -> Unit,
    private val onResyncKeyboard: () -> Unit,
    private val onConnectSettingsSync: () -> Unit,
    private val onDisconnectSettingsSync: () -> Unit,
    private val onApplyWifiConnectUri: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // Every argument is passed by name, so the many callbacks sharing a type, such as the ()
        // -> Unit ones, each reach the matching StatusPanel parameter even if that parameter order
        // changes.
        com.galvidex.mobile.ui.panels.StatusPanel(
            state = state,
            statusScroll = statusScroll,
            onSelectHost = onSelectHost,
            onRegisterHid = onRegisterHid,
            onDiscoverable = onDiscoverable,
            onOpenBluetoothSettings = onOpenBluetoothSettings,
            onDisconnect = onDisconnect,
            onSwitchDevice = onSwitchDevice,
            onConnectHost = onConnectHost,
            onForgetHost = onForgetHost,
            onRefreshBonded = onRefreshBonded,
            onSelectTransportMode = onSelectTransportMode,
            onSetConsoleHostIp = onSetConsoleHostIp,
            onSetConsoleHostPort = onSetConsoleHostPort,
            onResyncKeyboard = onResyncKeyboard,
            onConnectSettingsSync = onConnectSettingsSync,
            onDisconnectSettingsSync = onDisconnectSettingsSync,
            onApplyWifiConnectUri = onApplyWifiConnectUri
        )
    }
}
