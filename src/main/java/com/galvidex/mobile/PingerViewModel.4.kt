package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.HapticRepository
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SfxRepository
import com.galvidex.mobile.preset.SkinPackCodec
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.transport.InputTransport
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.SkinLayouts
import com.galvidex.mobile.wifi.WifiConsoleTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: PresetRepository
    private val layoutRepository: LayoutRepository
    private val skinRepository: SkinRepository
    private val skinPackCodec: SkinPackCodec
    private val hapticRepository: HapticRepository
    private val sfxRepository: SfxRepository

    private val hapticHelper: HapticFeedbackHelper
    private val keySoundPlayer: KeySoundPlayer

    private var layoutEditNamedId: String? = null
    private var layoutEditSkinId: String? = null
    private val _layoutDraft: MutableStateFlow<PhoneLayout>
    private val layoutDraftBindings: MutableMap<ControlId, Pair<String, ControlBinding>>
    private val _layoutEditBaseline: MutableStateFlow<PhoneLayout>

    @Volatile
    private var currentMode: TransportMode
    @Volatile
    private var consoleIp: String
    @Volatile
    private var consolePort: Int

    private val hidTransport: HidTransport
    private val wifiTransport: WifiConsoleTransport

    private val _screen: MutableStateFlow<AppScreen>
    
    private val _toast: MutableStateFlow<String?>

    fun openLayoutEditor() {
        viewModelScope.launch {
            val catalog = layoutRepository.namedCatalogFlow.first()
            val skinId = skinRepository.skinIdFlow.first()
            var active = catalog.items.firstOrNull { it.id == catalog.activeNamedId }
            // Fallback order: the active named layout, the saved layout for this skin, a skin-pack
            // layout (non-builtin skins only), then builtin defaults, with CLAY for an unknown
            // skin.
            var layout = active?.layout
                ?: layoutRepository.layoutFlow(skinId).first()
                ?: if (ControllerSkin.resolveBuiltin(skinId) == null) {
                    skinPackCodec.loadLayout(skinId)
                } else {
                    null
                }
                ?: SkinLayouts.of(ControllerSkin.resolveBuiltin(skinId) ?: ControllerSkin.CLAY)
            // Migrated before baseline and draft are set, so both start equal and an untouched
            // draft matches its baseline.
            layout = layout.migrateKnobTravelIfNeeded()
            // Drops bindings left from an earlier editing session.
            layoutDraftBindings.clear()
            layoutEditNamedId = active?.id
            layoutEditSkinId = skinId
            _layoutEditBaseline.value = layout
            _layoutDraft.value = layout
            // Switched last so the editor opens on the fully loaded draft.
            _screen.value = AppScreen.LAYOUT_EDITOR
        }
    }

    fun openFullKeyboard() { _screen.value = AppScreen.FULL_KEYBOARD }
    fun openCalcNumpad() { _screen.value = AppScreen.CALC_NUMPAD }
    fun openMoreSettings() { _screen.value = AppScreen.MORE_SETTINGS }

    fun openTrackpad() {
        _screen.value = AppScreen.TRACKPAD
        if (hidTransport.hasLiveHidSession()) {
            _toast.value = getApplication<Application>().getString(R.string.trackpad_repair_hint)
        } else {
            ensureMouseChannelReady()
        }
    }

    fun openPortraitImeTrackpad() {
        _screen.value = AppScreen.PORTRAIT_IME_TRACKPAD
        ensureMouseChannelReady()
    }

    // Brings up Wi-Fi (when a console address is known) and the HID session so pointer input has a channel.
    private fun ensureMouseChannelReady() {
        if (currentMode == TransportMode.WIFI) {
            ensureWifiKeyChannel()
            return
        }
        // Snapshot taken before the coroutine starts, so the hint below reflects the state at call
        // time, not the outcome of the connect attempts.
        val wifiStatus = wifiTransport.status.value
        viewModelScope.launch {
            // Wi-Fi is attempted only when a console address is known.
            if (consoleIp.isNotBlank() &&
                wifiTransport.status.value.state != TransportConnectionState.CONNECTED
            ) {
                wifiTransport.connect()
            }
            if (!hidTransport.hasLiveHidSession()) {
                // Only DISCONNECTED and ERROR open a new HID connection; any other state gets a
                // keyboard-channel resync instead.
                when (hidTransport.status.value.state) {
                    TransportConnectionState.DISCONNECTED,
                    TransportConnectionState.ERROR -> hidTransport.connect()
                    else -> hidTransport.resyncKeyboardChannel()
                }
            }
        }
        // Runs right after launching the coroutine, so the connects above have usually not
        // finished; the hint shows when neither channel was live on entry.
        if (!hidTransport.hasLiveHidSession() && wifiStatus.state != TransportConnectionState.CONNECTED) {
            _toast.value = getApplication<Application>().getString(R.string.trackpad_repair_hint)
        }
    }

    /** Prefers Wi-Fi when it is the active mode or already connected, otherwise Bluetooth HID. */
    private fun mouseTransport(): InputTransport =
        if (currentMode == TransportMode.WIFI) {
            wifiTransport
        } else if (wifiTransport.status.value.state == TransportConnectionState.CONNECTED) {
            wifiTransport
        } else {
            hidTransport
        }

    fun mouseChannelLabel(): String {
        val transport = mouseTransport()
        return if (transport === wifiTransport &&
            wifiTransport.status.value.state == TransportConnectionState.CONNECTED
        ) {
            "WiFi"
        } else if (hidTransport.hasLiveHidSession()) {
            "BT"
        } else {
            "\u2014"
        }
    }

    fun applyWifiConnectUri(raw: String) {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return
        var ip = trimmed
        var port = consolePort
        if (trimmed.startsWith("pinger://", ignoreCase = true) ||
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.contains("ip=")
        ) {
            val query = trimmed.substringAfter('?', "")
            val params = query
                .split('&')
                .mapNotNull { part ->
                    val eq = part.indexOf('=')
                    // Parts without '=' or with an empty key are dropped; with duplicate keys the
                    // last value wins.
                    if (eq <= 0) null else part.substring(0, eq) to part.substring(eq + 1)
                }
                .toMap()
            params["ip"]?.trim()?.takeIf { it.isNotBlank() }?.let { ip = it }
            // Out-of-range ports are clamped, e.g. port=70000 becomes 65535; a non-numeric port
            // keeps the previous one.
            params["port"]?.toIntOrNull()?.let { port = it.coerceIn(1, 65535) }
            if (params["ip"].isNullOrBlank()) {
                val rest = trimmed.removePrefix("pinger://").removePrefix("PINGER://")
                val hostPort = rest.substringBefore('?').substringBefore('/')
                // Only a dotted host is taken; otherwise ip stays as the whole trimmed input.
                if (hostPort.contains('.')) {
                    val h = hostPort.substringBefore(':')
                    val p = hostPort.substringAfter(':', "").toIntOrNull()
                    if (h.isNotBlank()) ip = h
                    p?.let { port = it.coerceIn(1, 65535) }
                }
            }
        }
        viewModelScope.launch {
            wifiTransport.applyConnectTarget(ip, port)
        }
    }

    fun openController() {
        // Releases everything held on the current transport so nothing stays pressed after leaving
        // the previous screen.
        getTransport().releaseAll()
        _screen.value = AppScreen.CONTROLLER
    }

    fun setHapticIntensity(intensity: HapticIntensity) {
        // The helper changes at once; saving the setting finishes later in the coroutine.
        hapticHelper.intensity = intensity
        hapticHelper.setEnabled(intensity != HapticIntensity.OFF)
        viewModelScope.launch { hapticRepository.setIntensity(intensity) }
    }

    fun testHaptic() {
        hapticHelper.test()
    }

    fun setSfxEnabled(enabled: Boolean) {
        keySoundPlayer.setEnabled(enabled)
        viewModelScope.launch { sfxRepository.setEnabled(enabled) }
    }
}
