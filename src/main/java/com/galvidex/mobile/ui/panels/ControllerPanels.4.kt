/*
 * Renders the controller's status panel for a UiState: a connection headline, a detail line and
 * diagnostic hints, then transport and host-platform pickers, transport-specific connect controls,
 * and the PC address and port fields. Every user action goes out through the callback parameters,
 * and the panel changes only local edit drafts, so new output arrives as a new UiState. The
 * address and port fields keep local drafts. Those drafts are pushed to the callbacks after a
 * pause in typing, or at once by the connect button, and are refreshed from state only while their
 * field is unfocused. The Bluetooth or WiFi choice, taken from state.transportMode, decides which
 * action buttons and which bonded-host and adapter-name sections appear.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.hid.OemHidProfile
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.ui.onboarding.coachTarget
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.wifi.SettingsSyncState
import com.galvidex.mobile.wifi.WifiHostEndpoint

import kotlinx.coroutines.delay

/**
 * Every callback except the host, register, discoverable and disconnect ones defaults to a no-op,
 * and onForceDisconnect defaults to onDisconnect. A caller that passes no scrollState gets a
 * scroll state remembered inside the panel.
 */
@Composable
fun StatusPanel(
    state: UiState,
    scrollState: ScrollState? = null,
    onSelectHost: (HostTarget) -> Unit,
    onRegisterHid: () -> Unit,
    onDiscoverable: () -> Unit,
    onRenameBluetooth: () -> Unit = {},
    onDisconnect: () -> Unit,
    onForceDisconnect: () -> Unit = onDisconnect,
    onBondedConnect: (String) -> Unit = {},
    onBondedSelect: (String) -> Unit = {},
    onRefreshBonded: () -> Unit = {},
    onTransportSelect: (TransportMode) -> Unit = {},
    onSetConsoleHostIp: (String) -> Unit = {},
    onSetConsoleHostPort: (Int) -> Unit = {},
    onRefreshKeyboard: () -> Unit = {},
    onRefreshDiscoverable: () -> Unit = {},
    onRefreshPairing: () -> Unit = {},
    onConnectPc: (String) -> Unit = {},
) {
    val skin = LocalSkin.current
    // t is the transport snapshot. Nearly every branch below reads its state, message, diagCode,
    // hostAddress and bondedHosts.
    val t = state.transport
    val hostTarget = state.hostTarget
    // This one flag picks between the WiFi and Bluetooth wording, buttons and sections across the
    // whole panel.
    val wifi = state.transportMode == TransportMode.WIFI
    val settingsSync = state.settingsSync
    // This is the committed port from state, not the port draft. Status texts therefore show the
    // last stored port even while the user is typing a different one.
    val wifiPort = state.consoleHostPort

    // The Unit key makes this run once, when the panel first enters composition, and the bonded
    // list is requested only if the panel opens in Bluetooth mode.
    LaunchedEffect(Unit) {
        if (!wifi) onRefreshBonded()
    }

    // Both branches are exhaustive over TransportConnectionState. In WiFi mode, DISCONNECTED,
    // READY_TO_PAIR and REGISTERING all collapse into one "off" headline.
    val statusTitle = if (wifi) {
        when (t.state) {
            TransportConnectionState.CONNECTED -> "WiFi OK"
            TransportConnectionState.CONNECTING -> "WiFi…"
            TransportConnectionState.ERROR -> "WiFi error"
            TransportConnectionState.DISCONNECTED,
            TransportConnectionState.READY_TO_PAIR,
            TransportConnectionState.REGISTERING -> "WiFi off"
        }
    } else when (t.state) {
        // In Bluetooth mode, each connection state maps to its own headline. REGISTERING shows
        // only an ellipsis.
        TransportConnectionState.DISCONNECTED -> stringResource(R.string.status_not_connected)
        TransportConnectionState.READY_TO_PAIR -> stringResource(R.string.status_ready_to_pair)
        TransportConnectionState.REGISTERING -> "…"
        TransportConnectionState.CONNECTED -> "HID OK"
        TransportConnectionState.CONNECTING -> stringResource(R.string.status_connecting_keyboard)
        TransportConnectionState.ERROR -> stringResource(R.string.status_connection_error)
    }
    // The detail line is built per transport. WiFi mode prefers an endpoint summary, and Bluetooth
    // mode prefers an error message or the host identity.
    val rawDetail = if (wifi) {
        // The address reported by the transport wins over the configured console IP. A blank value
        // on either side counts as absent, so ip stays null only when both are blank.
        val ip = t.hostAddress?.takeIf { it.isNotBlank() }
            ?: state.consoleHostIp.takeIf { it.isNotBlank() }
        when {
            // The order of these branches matters. A connected link with a known IP shows the
            // key-channel text with the committed port. If it is not connected, a non-blank
            // transport message takes priority, then a pending-IP line, and last the fill-in hint.
            t.state == TransportConnectionState.CONNECTED && ip != null ->
                stringResource(R.string.status_key_channel_ip, ip, wifiPort)
            // When the transport has a message, that message is shown even if an IP is known. For
            // example, CONNECTING with an IP and a message displays the message, not the
            // pending-IP text.
            t.message.isNotBlank() -> t.message
            ip != null -> stringResource(R.string.status_pending_ip, ip, wifiPort)
            else -> stringResource(R.string.status_fill_ip_hint)
        }
    } else when {
        // In Bluetooth mode, the transport message replaces the host identity only in ERROR or
        // CONNECTING state, or when diagCode is one of the three listed codes. Otherwise the
        // fallback chain after the else is used.
        t.message.isNotBlank() &&
            (
                t.state == TransportConnectionState.ERROR ||
                    t.state == TransportConnectionState.CONNECTING ||
                    t.diagCode == "CONNECT_FAIL" ||
                    t.diagCode == "HID_CHANNEL_LAG" ||
                    t.diagCode == "REGISTER_FAIL"
                ) -> t.message
        else -> t.hostName ?: t.hostAddress ?: t.message.takeIf { it.isNotBlank() } ?: when (hostTarget) {
            // This is the last link in the chain hostName, hostAddress, non-blank message. It is
            // reached only when all three are missing, and then it falls back to a fixed label per
            // host platform.
            HostTarget.WINDOWS -> "HID · Win"
            HostTarget.MAC -> "HID · Mac"
            HostTarget.IOS -> "HID · iOS"
            HostTarget.ANDROID -> "HID · Android"
        }
    }
    // A blank adapter name becomes null, which hides the whole name section further down.
    val localBluetoothName = t.localBluetoothName?.takeIf { it.isNotBlank() }
    // Whether the adapter already advertises one of the app's preferred names.
    val preferredBluetoothName = localBluetoothName in setOf("Pinger", "Pinger Mobile", "PingerMobile")
    // This is true only in Bluetooth mode while the transport is READY_TO_PAIR or REGISTERING. It
    // adds the refresh and clear buttons and changes the fourth argument given to the discoverable
    // button.
    val canRefreshPairing = !wifi && (
        t.state == TransportConnectionState.READY_TO_PAIR ||
            t.state == TransportConnectionState.REGISTERING
        )
    // The drafts are seeded from state only on the first composition. Later state changes reach
    // them only through the two effects below.
    var consoleHostIpDraft by remember { mutableStateOf(state.consoleHostIp) }
    var consoleHostPortDraft by remember { mutableStateOf(state.consoleHostPort.toString()) }
    // These focus flags come from the text fields' onFocusChanged callbacks. They stop incoming
    // state from overwriting text the user is typing.
    var consoleHostIpFocused by remember { mutableStateOf(false) }
    var consoleHostPortFocused by remember { mutableStateOf(false) }
    // This re-runs whenever the stored IP changes. It copies the new IP into the draft only if the
    // field is unfocused and the trimmed draft differs, so a focused field keeps the user's text.
    LaunchedEffect(state.consoleHostIp) {
        if (!consoleHostIpFocused && consoleHostIpDraft.trim() != state.consoleHostIp) {
            consoleHostIpDraft = state.consoleHostIp
        }
    }
    // This does the same for the port, comparing the trimmed draft text with the stored port
    // written as decimal text.
    LaunchedEffect(state.consoleHostPort) {
        val portText = state.consoleHostPort.toString()
        if (!consoleHostPortFocused && consoleHostPortDraft.trim() != portText) {
            consoleHostPortDraft = portText
        }
    }
    // The outer Box fills its space and reports its layout bounds. The scrolling Column inside is
    // sized to match it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                if (coords.isAttached) {
                    // This callback runs on each global layout pass, and it logs only while the
                    // node is attached. The bounds are rounded down to whole pixels by toInt
                    // before logging.
                    val rect = coords.boundsInRoot()
                    DebugAgentLog.log(
                        "F",
                        "StatusPanel:viewport",
                        "status column bounds",
                        mapOf(
                            "w" to rect.width.toInt(),
                            "h" to rect.height.toInt(),
                            "left" to rect.left.toInt(),
                            "right" to rect.right.toInt()
                        )
                    )
                }
            }
    ) {
        // matchParentSize ties the column's viewport to the outer Box, and verticalScroll lets
        // content taller than that viewport scroll. Children are spaced 8 dp apart.
        Column(
            modifier = Modifier
                .matchParentSize()
                .verticalScroll(scrollState ?: rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status dot uses the accent colour only in CONNECTED state. Every other state
                // uses a faded muted colour.
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (t.state == TransportConnectionState.CONNECTED) skin.accent
                            else skin.textMuted.copy(alpha = 0.4f)
                        )
                )
                Text(
                    text = stringResource(R.string.status_title),
                    fontSize = 11.sp,
                    color = skin.textMuted,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = statusTitle,
                    fontSize = 16.sp,
                    color = skin.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            // The detail text is cut to its first 36 characters before layout. Ellipsis still
            // applies if that cut text does not fit on one line.
            Text(
                text = rawDetail.take(36),
                fontSize = 10.sp,
                color = skin.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A hint appears only for the seven known diagnostic codes. A null diagCode or any
            // other code shows nothing.
            t.diagCode?.let { code ->
                val hint = when (code) {
                    "SEND_DEAD" -> stringResource(R.string.status_diag_send)
                    "NOT_DISCOVERABLE" -> stringResource(R.string.status_diag_discover)
                    "RENAME_BLOCKED" -> stringResource(R.string.status_diag_rename)
                    "CONNECT_FAIL" -> stringResource(R.string.status_diag_connect)
                    "PROFILE_UNSUPPORTED" -> stringResource(R.string.status_diag_profile)
                    "REGISTER_FAIL" -> stringResource(R.string.status_diag_register)
                    "HID_CHANNEL_LAG" -> stringResource(R.string.status_diag_lag)
                    else -> null
                }
                if (hint != null) {
                    Text(
                        text = hint,
                        fontSize = 11.sp,
                        color = skin.accent,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // This tip is shown only in Bluetooth mode, and only when OemHidProfile.isVivoFamily()
            // returns true.
            if (!wifi && OemHidProfile.isVivoFamily()) {
                Text(
                    text = stringResource(R.string.status_oem_stability_tip),
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The trackpad tip is shown only while the WiFi transport is selected.
            if (wifi) {
                Text(
                    text = stringResource(R.string.status_wifi_trackpad_tip),
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = stringResource(R.string.status_channel),
                fontSize = 11.sp,
                color = skin.textMuted
            )
            // The transport selector draws one equal-width button for each TransportMode entry, in
            // declaration order.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A tap only calls onTransportSelect. The highlight moves only after the caller
                // sends a new state.transportMode.
                TransportMode.entries.forEach { mode ->
                    val selected = mode == state.transportMode
                    Box(
                        Modifier
                            .weight(1f)
                            .height(34.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) skin.accent else skin.keyFill
                            )
                            .clickable { onTransportSelect(mode) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = when (mode) {
                                TransportMode.BLUETOOTH -> stringResource(R.string.transport_bluetooth)
                                TransportMode.WIFI -> stringResource(R.string.transport_wifi)
                            },
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (selected) skin.accentOn else skin.textPrimary,
                            maxLines = 1
                        )
                    }
                }
            }

            // The host-platform block is tagged with the coachTarget key "coach.host".
            Column(
                Modifier
                    .fillMaxWidth()
                    .coachTarget("coach.host"),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.status_host_platform),
                        fontSize = 11.sp,
                        color = skin.textMuted
                    )
                    // This is a small pill-shaped badge with an accent-tinted background drawn
                    // next to the host-platform label.
                    Text(
                        text = stringResource(R.string.guide_req),
                        color = skin.accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(skin.accent.copy(alpha = 0.14f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    // The weighted spacer pushes the current-host text to the end of the row.
                    Spacer(Modifier.weight(1f))
                    // These when expressions over HostTarget are exhaustive, so adding a
                    // HostTarget value forces a matching label here and in the other host
                    // switches.
                    Text(
                        text = stringResource(
                            R.string.status_host_current,
                            when (hostTarget) {
                                HostTarget.WINDOWS -> stringResource(R.string.host_windows)
                                HostTarget.MAC -> stringResource(R.string.host_mac)
                                HostTarget.IOS -> stringResource(R.string.host_ios)
                                HostTarget.ANDROID -> stringResource(R.string.host_android)
                            }
                        ),
                        fontSize = 10.sp,
                        color = skin.textMuted.copy(alpha = 0.75f)
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // There is one equal-width button per HostTarget entry, and tapping one calls
                    // onSelectHost. As with transport, the highlight follows state.hostTarget
                    // rather than the tap.
                    HostTarget.entries.forEach { target ->
                        val sel = target == hostTarget
                        Box(
                            Modifier
                                .weight(1f)
                                .height(32.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (sel) skin.accent else skin.keyFill)
                                .clickable { onSelectHost(target) },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = when (target) {
                                    HostTarget.WINDOWS -> stringResource(R.string.host_windows)
                                    HostTarget.MAC -> stringResource(R.string.host_mac)
                                    HostTarget.IOS -> stringResource(R.string.host_ios)
                                    HostTarget.ANDROID -> stringResource(R.string.host_android)
                                },
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (sel) skin.accentOn else skin.textPrimary,
                                maxLines = 1
                            )
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.status_host_warn),
                    fontSize = 10.sp,
                    color = skin.accent,
                    lineHeight = 14.sp
                )
            }

            // In WiFi mode a single connect button replaces all the Bluetooth actions.
            if (wifi) {
                SoftActionButton(
                    stringResource(R.string.status_connect_pc),
                    {
                        // The connect action reads the IP field's draft directly, so it does not
                        // wait for the debounced commit further down.
                        val raw = consoleHostIpDraft.trim()
                        val hasInline = raw.startsWith("pinger://", ignoreCase = true) ||
                            (raw.contains("ip=") && raw.contains("port="))
                        if (hasInline) {
                            onConnectPc(raw)
                        } else {
                            // A port draft that is not a number, such as an empty field, falls
                            // back to the stored port. For example, a draft of "8080" against a
                            // stored 9000 commits 8080 first.
                            val port = consoleHostPortDraft.trim().toIntOrNull() ?: state.consoleHostPort
                            // The port is committed before the IP, and both before onRegisterHid
                            // is called. The setter runs only when the value actually changes.
                            if (port != state.consoleHostPort) {
                                onSetConsoleHostPort(port)
                            }
                            onSetConsoleHostIp(raw)
                            onRegisterHid()
                        }
                    },
                    Modifier.fillMaxWidth()
                )
            } else {
                // Bluetooth: connect actions while idle, link controls while connected or connecting.
                val btConnecting = t.state == TransportConnectionState.CONNECTING
                // btConnectFlow is true for every state other than CONNECTING and CONNECTED,
                // meaning DISCONNECTED, READY_TO_PAIR, REGISTERING and ERROR.
                val btConnected = t.state == TransportConnectionState.CONNECTED
                val btConnectFlow = !btConnecting && !btConnected

                if (btConnectFlow) {
                    // This button is tagged with the coachTarget key "coach.hid".
                    SoftActionButton(
                        stringResource(R.string.status_register_hid),
                        onRegisterHid,
                        Modifier
                            .fillMaxWidth()
                            .coachTarget("coach.hid")
                    )
                    // This button is tagged "coach.discover". Its fourth argument is
                    // !canRefreshPairing, so it changes between the READY_TO_PAIR or REGISTERING
                    // states and the other idle states.
                    SoftActionButton(
                        stringResource(R.string.status_discoverable),
                        onDiscoverable,
                        Modifier
                            .fillMaxWidth()
                            .coachTarget("coach.discover"),
                        !canRefreshPairing
                    )
                    // Refresh and clear are added only while pairing is pending. Clear calls the
                    // plain onDisconnect callback.
                    if (canRefreshPairing) {
                        SoftActionButton(
                            stringResource(R.string.status_refresh),
                            onRefreshKeyboard,
                            Modifier.fillMaxWidth()
                        )
                        SoftActionButton(
                            stringResource(R.string.status_clear_keyboard),
                            onDisconnect,
                            Modifier.fillMaxWidth(),
                            true
                        )
                    }
                } else {
                    // While connecting or connected, this button uses onForceDisconnect, which
                    // falls back to onDisconnect when the caller does not supply it.
                    SoftActionButton(
                        stringResource(R.string.status_force_disconnect),
                        onForceDisconnect,
                        Modifier.fillMaxWidth()
                    )
                    // The fourth argument is true only when CONNECTED, so it differs between the
                    // connected and connecting states.
                    SoftActionButton(
                        stringResource(R.string.status_refresh),
                        onRefreshKeyboard,
                        Modifier.fillMaxWidth(),
                        t.state == TransportConnectionState.CONNECTED
                    )
                    SoftActionButton(
                        stringResource(R.string.status_discoverable),
                        onDiscoverable,
                        Modifier.fillMaxWidth()
                    )
                }
            }
            // The bonded-hosts list, host hints and adapter-name section appear only in Bluetooth
            // mode.
            if (!wifi) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(skin.textMuted.copy(alpha = 0.2f))
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.status_bonded_hosts),
                        color = skin.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // This text acts as a link that asks for the bonded list again. It is the only
                    // way to re-request the list after the one-time effect at the top has run.
                    Text(
                        text = stringResource(R.string.status_refresh),
                        color = skin.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { onRefreshBonded() }
                    )
                }
                Text(
                    text = when (hostTarget) {
                        // Mac and iOS share one hint text, and every other host gets the generic
                        // hint.
                        HostTarget.MAC, HostTarget.IOS -> stringResource(R.string.status_bonded_hint_apple)
                        else -> stringResource(R.string.status_bonded_hint)
                    },
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // For an empty list, Mac and iOS get a message that includes hostTarget.shortName.
                // Windows and Android get the generic no-bonded text.
                if (t.bondedHosts.isEmpty()) {
                    Text(
                        text = when (hostTarget) {
                            HostTarget.MAC, HostTarget.IOS ->
                                stringResource(R.string.status_bonded_empty, hostTarget.shortName)
                            else -> stringResource(R.string.status_no_bonded)
                        },
                        fontSize = 12.sp,
                        color = skin.textMuted,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // At most the first 10 bonded hosts are listed, and the rest are not shown.
                    val rememberedBondedHosts = t.bondedHosts.take(10)
                    rememberedBondedHosts.forEach { remembered ->
                        val connectingThis = t.state == TransportConnectionState.CONNECTING &&
                            t.hostAddress.equals(remembered.address, ignoreCase = true)
                        // Addresses are compared without regard to letter case. activeThis also
                        // covers the connecting case, which is why connectingThis is checked first
                        // in the colour and label switches.
                        val activeThis = t.hostAddress.equals(remembered.address, ignoreCase = true) &&
                            (
                                connectingThis ||
                                    t.state == TransportConnectionState.CONNECTED
                                )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(skin.keyFill.copy(alpha = 0.55f))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Names are cut to 14 characters, and the weight lets the name take
                            // whatever width the two buttons leave.
                            Text(
                                text = remembered.name.take(14),
                                color = skin.textPrimary,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            // The ignore button passes the host address to onBondedSelect.
                            Box(
                                modifier = Modifier
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(skin.panelFill)
                                    .clickable { onBondedSelect(remembered.address) }
                                    .padding(horizontal = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(R.string.status_ignore),
                                    color = skin.textMuted,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            // The connect button's background has three levels. It is faint while
                            // this host is connecting, full accent while it is the connected host,
                            // and near-full for every other host.
                            Box(
                                modifier = Modifier
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        when {
                                            connectingThis -> skin.accent.copy(alpha = 0.25f)
                                            // activeThis can only be true here in CONNECTED state,
                                            // because the connecting case was caught on the line
                                            // above.
                                            activeThis -> skin.accent
                                            else -> skin.accent.copy(alpha = 0.85f)
                                        }
                                    )
                                    .coachTarget("coach.connect")
                                    .clickable { onBondedConnect(remembered.address) }
                                    .padding(horizontal = 12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The label follows the same order as the colour: connecting
                                // first, then connected, then the default connect text.
                                Text(
                                    text = when {
                                        // Every row is tagged "coach.connect", and every row calls
                                        // onBondedConnect with its own address, whatever its
                                        // current state.
                                        connectingThis -> stringResource(R.string.status_connecting_short)
                                        activeThis && t.state == TransportConnectionState.CONNECTED ->
                                            stringResource(R.string.status_connected_short)
                                        else -> stringResource(R.string.status_connect_keyboard)
                                    },
                                    color = skin.accentOn,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                // This gives one platform-specific hint for each HostTarget value, and the when is
                // exhaustive.
                Text(
                    text = when (hostTarget) {
                        HostTarget.WINDOWS -> stringResource(R.string.host_hint_windows)
                        HostTarget.MAC -> stringResource(R.string.host_hint_mac)
                        HostTarget.IOS -> stringResource(R.string.host_hint_ios)
                        HostTarget.ANDROID -> stringResource(R.string.host_hint_android)
                    },
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (localBluetoothName != null) {
                    // Name highlighted when it is not a preferred one or renaming is blocked.
                    val nameOk = !t.renameBlocked && preferredBluetoothName
                    Text(
                        text = stringResource(R.string.status_host_search_name),
                        fontSize = 11.sp,
                        color = skin.textMuted
                    )
                    // The live adapter name is shown in the primary colour when nameOk is true and
                    // in the accent colour otherwise.
                    Text(
                        text = stringResource(R.string.status_scan_name_live, localBluetoothName),
                        fontSize = 15.sp,
                        color = if (nameOk) skin.textPrimary else skin.accent,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The hint text depends only on whether the name is preferred. Its colour also
                    // takes the rename-blocked flag into account through nameOk.
                    Text(
                        text = stringResource(
                            if (preferredBluetoothName) R.string.status_scan_hint_preferred
                            else R.string.status_scan_hint_system
                        ),
                        fontSize = 10.sp,
                        color = if (nameOk) skin.textMuted else skin.accent,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The rename button appears exactly when nameOk is false, that is when the
                    // name is not preferred or renaming is blocked.
                    if (!preferredBluetoothName || t.renameBlocked) {
                        SoftActionButton(
                            stringResource(R.string.status_open_bt_rename),
                            onRenameBluetooth,
                            Modifier.fillMaxWidth(),
                            true
                        )
                    }
                }
            }
            // This divider and everything below it are shown in both transport modes, so the
            // address fields can be edited even while Bluetooth is selected.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(skin.textMuted.copy(alpha = 0.2f))
            )
            Text(
                text = stringResource(R.string.status_pc_ip),
                color = skin.textMuted,
                fontSize = 11.sp
            )
            Text(
                text = stringResource(R.string.status_pc_ip_help),
                color = skin.textMuted.copy(alpha = 0.9f),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )
            // Each edit passes through WifiHostEndpoint.halfWidthDraft before it becomes the
            // draft. No other filtering is applied here, so link text is also accepted.
            BasicTextField(
                value = consoleHostIpDraft,
                onValueChange = { raw ->
                    consoleHostIpDraft = WifiHostEndpoint.halfWidthDraft(raw)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(skin.keyFill)
                    .onFocusChanged { consoleHostIpFocused = it.isFocused }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = skin.textPrimary, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(skin.accent),
                decorationBox = { inner ->
                    if (consoleHostIpDraft.isBlank()) {
                        // The placeholder is drawn only while the draft is blank, and it sits
                        // underneath the inner field content.
                        Text(
                            text = stringResource(R.string.status_pc_ip_hint),
                            color = skin.textMuted,
                            fontSize = 13.sp
                        )
                    }
                    inner()
                }
            )
            Text(
                text = stringResource(R.string.status_port),
                color = skin.textMuted,
                fontSize = 11.sp
            )
            // A port edit is normalised with halfWidthDraft, stripped to digits and cut to 5
            // characters. For example, "80a80" becomes "8080" and "123456" becomes "12345".
            BasicTextField(
                value = consoleHostPortDraft,
                onValueChange = { raw ->
                    consoleHostPortDraft = WifiHostEndpoint.halfWidthDraft(raw)
                        .filter { it.isDigit() }
                        .take(5)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(skin.keyFill)
                    .onFocusChanged { consoleHostPortFocused = it.isFocused }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = skin.textPrimary, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(skin.accent),
                decorationBox = { inner ->
                    if (consoleHostPortDraft.isBlank()) {
                        // This placeholder number is only shown text. It does not affect the
                        // fallback used when the port draft is empty.
                        Text(
                            text = "8766",
                            color = skin.textMuted,
                            fontSize = 13.sp
                        )
                    }
                    inner()
                }
            )
            // Commit the typed address after a short pause in editing.
            LaunchedEffect(consoleHostIpDraft) {
                // Each new draft value cancels the running effect and starts a new one. The commit
                // below therefore runs only after 600 ms with no further edits.
                delay(600L)
                val ip = consoleHostIpDraft.trim()
                if (ip.isNotBlank() && ip != state.consoleHostIp && !ip.startsWith("pinger://", ignoreCase = true)) {
                    onSetConsoleHostIp(ip)
                }
            }
            // Commit the typed port after a short pause in editing.
            LaunchedEffect(consoleHostPortDraft) {
                delay(600L)
                // A draft that does not parse ends the effect without committing anything. The
                // range check rejects 0 and five-digit values above 65535, for example 70000.
                val port = consoleHostPortDraft.trim().toIntOrNull() ?: return@LaunchedEffect
                if (port in 1..65535 && port != state.consoleHostPort) {
                    onSetConsoleHostPort(port)
                }
            }
            // This sync line reports the key transport and the settings-sync channel together. Its
            // branches are checked in order, and the first match wins.
            Text(
                text = when {
                    // When both channels are connected, the text shows the committed port.
                    t.state == TransportConnectionState.CONNECTED &&
                        settingsSync.state == SettingsSyncState.CONNECTED ->
                        stringResource(R.string.status_sync_both, wifiPort)
                    // Only keys are connected: the settings-sync message is shown, or the
                    // not-connected text if that message is blank.
                    t.state == TransportConnectionState.CONNECTED ->
                        stringResource(
                            R.string.status_sync_keys_only,
                            if (settingsSync.message.isBlank()) stringResource(R.string.status_not_connected)
                            else settingsSync.message
                        )
                    settingsSync.state == SettingsSyncState.CONNECTED ->
                        stringResource(R.string.status_sync_settings_only)
                    // If either channel is connecting, the text names the IP draft, falling back
                    // to the stored IP when the draft is blank, together with the committed port.
                    settingsSync.state == SettingsSyncState.CONNECTING ||
                        t.state == TransportConnectionState.CONNECTING ->
                        stringResource(
                            R.string.status_wifi_connecting,
                            consoleHostIpDraft.ifBlank { state.consoleHostIp },
                            wifiPort
                        )
                    // The fill-in hint appears only when both the draft and the stored IP are
                    // blank.
                    consoleHostIpDraft.isBlank() && state.consoleHostIp.isBlank() ->
                        stringResource(R.string.status_fill_ip_hint)
                    // After that, the settings-sync message comes before the transport message,
                    // and the wait text is used only if both are blank.
                    settingsSync.message.isNotBlank() -> settingsSync.message
                    t.message.isNotBlank() -> t.message
                    else -> stringResource(R.string.status_wait_settings)
                },
                fontSize = 11.sp,
                color = skin.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // This spacer leaves a 12 dp gap at the bottom of the scrolling column.
            Spacer(Modifier.height(12.dp))
        }
    }
}
