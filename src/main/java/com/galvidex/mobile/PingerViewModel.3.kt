package com.galvidex.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.OnboardingRepository
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.TrackpadPrefs
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.TransportModeRepository
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.transport.InputTransport
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.voice.SpeechSession
import com.galvidex.mobile.wifi.SettingsSyncClient
import com.galvidex.mobile.wifi.WifiConsoleTransport
import com.galvidex.mobile.wifi.WifiHostEndpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {
    // Throttles the "keyboard disconnected" toast.
    private var lastKeyChannelToastMs = 0L
    internal val repository = PresetRepository(application)
    internal val transportModeRepository = TransportModeRepository(application)
    private val onboardingRepository = OnboardingRepository(application)
    val hapticHelper = HapticFeedbackHelper(application)
    val keySoundPlayer = KeySoundPlayer(application)

    /**
     * Eager sharing starts collecting at construction. Until the first emission, `.value` holds
     * the default given here.
     */
    val hapticEnabled = repository.hapticEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val hapticIntensity = repository.hapticIntensity.stateIn(viewModelScope, SharingStarted.Eagerly, HapticIntensity.MEDIUM)
    val trackpadPrefs = repository.trackpadPrefs.stateIn(viewModelScope, SharingStarted.Eagerly, TrackpadPrefs())
    val sfxEnabled = repository.sfxEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val sfxPackId = repository.sfxPackId.stateIn(viewModelScope, SharingStarted.Eagerly, SfxPackIds.PINGER_BUILTIN)
    val sfxVolume = repository.sfxVolume.stateIn(viewModelScope, SharingStarted.Eagerly, 0.4f)
    val externalSfx = repository.externalSfx.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val connectGuideSeen = onboardingRepository.connectGuideSeen.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val invertPanelSwipe =
        onboardingRepository.invertPanelSwipe.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val splashAnimationEnabled =
        onboardingRepository.splashAnimationEnabled.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            true,
        )

    /**
     * These are written and read from different threads and coroutines. Volatile makes each write
     * visible to later reads.
     */
    @Volatile
    internal var currentHost: HostTarget = HostTarget.WIN
    @Volatile
    internal var currentMode: TransportMode = TransportMode.BLE
    @Volatile
    internal var consoleIp: String = ""
    @Volatile
    internal var consolePort: Int = 8765

    internal val hidTransport = HidTransport(application, transportModeRepository)
    internal val wifiTransport = WifiConsoleTransport(application, transportModeRepository)

    private val settingsSyncClient = SettingsSyncClient(
        context = application,
        presetRepository = repository,
        transportModeRepository = transportModeRepository,
    )

    val speechSession = SpeechSession(
        scope = viewModelScope,
        context = application,
    )

    private val _lastAction = MutableStateFlow("")
    private val _recentActions = MutableStateFlow<List<RecentAction>>(emptyList())
    internal val _screen = MutableStateFlow(AppScreen.RECORDER)

    val uiState: StateFlow<UiState> = MutableStateFlow(UiState())

    fun markConnectGuideSeen() {
        viewModelScope.launch { onboardingRepository.setConnectGuideSeen(true) }
    }

    fun setInvertPanelSwipe(invert: Boolean) {
        viewModelScope.launch { onboardingRepository.setInvertPanelSwipe(invert) }
    }

    fun setSplashAnimationEnabled(enabled: Boolean) {
        viewModelScope.launch { onboardingRepository.setSplashAnimationEnabled(enabled) }
    }

    /**
     * Every mode except WIFI goes through the HID transport.
     */
    internal fun getTransport(): InputTransport =
        if (currentMode == TransportMode.WIFI) wifiTransport else hidTransport

    internal fun pushAction(label: String, keyCode: String = "") {
        val text = label.trim()
        if (text.isEmpty()) return
        _lastAction.value = text
        // Without a key code, the last 12 characters of the label are used. For example, "Open
        // Task Manager" gives "Task Manager".
        val code = keyCode.ifBlank { text.takeLast(12) }
        // Caps the label at 24 characters and the code at 16.
        val action = RecentAction(text.take(24), code.take(16))
        // Newest first, without duplicate label/key pairs, at most three entries.
        _recentActions.value = (listOf(action) + _recentActions.value)
            .distinctBy { it.label to it.keyCode }
            .take(3)
    }

    fun connectWifiCompanions() {
        viewModelScope.launch {
            if (consoleIp.isBlank()) {
                toast(R.string.toast_fill_pc_ip)
                return@launch
            }
            val normalized = WifiHostEndpoint.normalizeHost(consoleIp)
            if (normalized == null) {
                toast(R.string.toast_invalid_pc_ip)
                return@launch
            }
            // The normalised form is saved only when it differs, so later calls and stored prefs
            // use it.
            if (normalized != consoleIp) {
                consoleIp = normalized
                transportModeRepository.setHostIp(normalized)
            }
            settingsSyncClient.connect()
            wifiTransport.connect()
            toast(R.string.toast_connecting_host, normalized, consolePort)
        }
    }

    /**
     * Returns false when the Wi-Fi transport is not connected, after starting a reconnect. Unlike
     * the other path, this toast is not rate-limited.
     */
    private fun ensureWifiKeyChannel(): Boolean {
        if (currentMode != TransportMode.WIFI) return true
        if (wifiTransport.status.value.state == TransportConnectionState.CONNECTED) {
            return true
        }
        toast(
            R.string.toast_wifi_key_reconnecting,
            consoleIp.ifBlank { appStr(R.string.toast_ip_missing) },
            consolePort,
        )
        // Re-runs the full IP check and normalisation, so a blank or invalid address ends in its
        // own toast instead of a connect.
        connectWifiCompanions()
        return false
    }

    /**
     * Outside Wi-Fi mode this always returns true, even when the transport is not connected, so
     * the key is still handed to the transport. Only the toast and the resync are held back.
     */
    private fun ensureKeyChannel(): Boolean {
        if (currentMode == TransportMode.WIFI) {
            return ensureWifiKeyChannel()
        }
        if (getTransport().status.value.state == TransportConnectionState.CONNECTED) {
            return true
        }
        val now = SystemClock.elapsedRealtime()
        // Rate-limits the toast and resync to once per 2.5 s of elapsed realtime, so a burst of
        // key presses while disconnected does not stack toasts.
        if (now - lastKeyChannelToastMs > 2_500) {
            lastKeyChannelToastMs = now
            toast(R.string.keyboard_disconnected)
            // Keyboard channel resync is requested only for Mac and iOS hosts.
            if (currentHost == HostTarget.MAC || currentHost == HostTarget.IOS) {
                val transport = getTransport()
                transport.resyncKeyboardChannel()
            }
        }
        return true
    }

    fun openPresetEditor() {
        _screen.value = AppScreen.PRESET_EDITOR
    }
}
