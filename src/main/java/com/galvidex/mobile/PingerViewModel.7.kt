package com.galvidex.mobile

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.TransportModeRepository
import com.galvidex.mobile.wifi.SettingsSyncClient
import com.galvidex.mobile.wifi.WifiConsoleTransport
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: PresetRepository
    private val transportModeRepository: TransportModeRepository
    /**
     * These fields are volatile because coroutines read values that public setters replace.
     */
    @Volatile
    private var currentHost: HostTarget
    @Volatile
    private var currentMode: TransportMode
    @Volatile
    private var consoleIp: String
    @Volatile
    private var consolePort: Int
    private val hidTransport: HidTransport
    private val wifiTransport: WifiConsoleTransport
    private val settingsSyncClient: SettingsSyncClient

    fun connectSettingsSync() {
            settingsSyncClient.connect()
    }

    fun disconnectSettingsSync() {
        settingsSyncClient.disconnect()
    }

    fun setTransportMode(mode: TransportMode) {
        viewModelScope.launch {
            transportModeRepository.setMode(mode)
        }
    }

    fun setConsoleHostIp(ip: String) {
        val trimmed = ip.trim()
        // The in-memory IP changes at once so that later calls see it before the persisted write
        // finishes.
        consoleIp = trimmed
        viewModelScope.launch {
            transportModeRepository.setHostIp(trimmed)
            // A blank IP also tears down settings sync and the Wi-Fi transport, but only after the
            // blank value has been saved.
            if (trimmed.isBlank()) {
                settingsSyncClient.disconnect()
                wifiTransport.disconnect()
            }
        }
    }

    fun setConsoleHostPort(port: Int) {
        // The normalized value goes both to memory and to storage, so the two never disagree on
        // the port.
        val normalized = TransportModeRepository.normalizePort(port)
        consolePort = normalized
        viewModelScope.launch {
            transportModeRepository.setHostPort(normalized)
        }
    }

    fun connectToHost(address: String) {
        // Device operations need the Bluetooth HID transport; in any other mode they only show a
        // toast.
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bt_for_device)
            return
        }
            viewModelScope.launch { connectToHostJob(address) }
    }

    /** 从列表中移除一台已配对宿主（永久忘记） */
    fun forgetHost(address: String) {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
            val ok = getTransport().forgetHost(address)
        toast(if (ok) R.string.toast_forgot_host else R.string.toast_forget_host_fail)
        // The list is refreshed whether or not forgetting succeeded.
        refreshBondedHosts()
    }

    fun clearHidHosts() {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
            disconnect()
    }

    fun refreshBondedHosts() {
            getTransport().refreshBondedHosts()
    }

    fun resyncKeyboardChannel() {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
            getTransport().resyncKeyboardChannel()
        toast(R.string.toast_querying_keyboard)
    }

    /**
     * 进入配对流程（仅蓝牙模式）：
     * 1. 断开当前宿主，准备切换配对
     * 2. 打开 discoverable（120 秒）
     * 3. 成功后调用 onReadyForDiscoverable
     */
    fun switchDeviceForPairing(onReadyForDiscoverable: () -> Unit) {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
        viewModelScope.launch {
            toast(R.string.toast_switch_device_disconnecting)
            // Pairing stops here if the current host can't be released, and discoverable mode is
            // never requested. The 120 s window matches the duration in discoverableIntent.
            if (!getTransport().beginSwitchHostPairing(120)) {
                toast(R.string.toast_switch_device_fail)
                return@launch
            }
            if (!getTransport().makeDiscoverable(120)) {
                toast(R.string.toast_discoverable_prep_fail)
                return@launch
            }
            toast(R.string.toast_allow_discoverable)
            onReadyForDiscoverable()
        }
    }

    /**
     * 打开 discoverable 后调用 onReady，由调用方拉起 ACTION_REQUEST_DISCOVERABLE。
     */
    fun prepareDiscoverable(onReady: () -> Unit = {}) {
        viewModelScope.launch {
            // onReady runs whatever makeDiscoverable returns, so the caller launches the system
            // dialog even if preparation did not succeed.
            getTransport().makeDiscoverable(120)
            DebugAgentLog.log(
                "F",
                "PingerViewModel.kt:prepareDiscoverable",
                "discoverable prep done → launch intent",
                mapOf(
                    "host" to currentHost.name,
                    "status" to getTransport().status.value.state.name,
                    "diag" to getTransport().status.value.diagCode,
                    "registered" to (hidTransport is HidTransport),
                ),
            )
            onReady()
        }
    }

    /**
     * 系统「可被发现」对话框返回后校验；宿主搜索未就绪时每 500ms 检查一次，最多 24 次。
     */
    fun onDiscoverableResult() {
        // Only an HidTransport can verify the dialog result. Any other transport, or a failed
        // verification, returns without a toast.
        val hid = getTransport() as? HidTransport ?: return
        if (!hid.verifyDiscoverableAfterDialog()) return
        if (hid.isHostSearchReady()) {
            DebugAgentLog.log(
                "J",
                "PingerViewModel.kt:onDiscoverableResult",
                "hostSearchReady immediate",
                mapOf("host" to currentHost.name),
            )
            toast(R.string.toast_discoverable_search_now)
            return
        }
        toast(R.string.toast_discoverable_wait_hid)
        viewModelScope.launch {
            // Waits up to 24 × 500 ms = 12 s. The tick is zero-based, so "ticks" logs 0 when
            // readiness is seen on the first check, after 500 ms.
            val deadline = 24
            repeat(deadline) { tick ->
                delay(500)
                if (hid.isHostSearchReady()) {
                    DebugAgentLog.log(
                        "J",
                        "PingerViewModel.kt:onDiscoverableResult",
                        "hostSearchReady after wait",
                        mapOf("host" to currentHost.name, "ticks" to tick),
                    )
                    toast(R.string.toast_discoverable_search_now)
                    return@launch
                }
            }
            DebugAgentLog.log(
                "J",
                "PingerViewModel.kt:onDiscoverableResult",
                "hostSearchReady timeout",
                mapOf(
                    "host" to currentHost.name,
                    "registeredHint" to getTransport().status.value.state.name,
                ),
            )
            toast(R.string.toast_discoverable_hid_timeout)
        }
    }

    /**
     * 120 s is the same window passed to beginSwitchHostPairing and makeDiscoverable.
     */
    fun discoverableIntent(): Intent =
        Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(
            BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
            120,
        )

    fun bluetoothSettingsIntent(): Intent =
        Intent(Settings.ACTION_BLUETOOTH_SETTINGS)

}
