package com.galvidex.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.HostTargetRepository
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.LocaleRepository
import com.galvidex.mobile.preset.ModifierKey
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.transport.InputTransport
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.wifi.WifiConsoleTransport
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    val localeFlow: StateFlow<AppLocale>
    private var layoutEditNamedId: String? = null
    private var layoutEditSkinId: String? = null
    private var wifiMouseAccDx = 0
    private var wifiMouseAccDy = 0
    private var wifiMouseFlushJob: Job? = null
    private var mouseFailToastAt = 0L


    /**
     * Clamps each axis on its own, to ±48 for HID and ±64 otherwise, so one large swipe becomes a
     * bounded step. Example: (100, -20) over HID gives (48, -20).
     */
    private fun scaleMouseDelta(dx: Int, dy: Int, hid: Boolean): Pair<Int, Int> {
        if (dx == 0 && dy == 0) return 0 to 0
        val max = if (hid) 48 else 64
        return dx.coerceIn(-max, max) to dy.coerceIn(-max, max)
    }

    fun mouseMove(dx: Int, dy: Int) {
        val t = mouseTransport()
        val (sx, sy) = scaleMouseDelta(dx, dy, t === hidTransport)
        if (t === wifiTransport) {
            val st = wifiTransport.status.value.state
            if (st != TransportConnectionState.CONNECTED) {
                // In Wi-Fi mode, a failed attempt to open the key channel drops the move without a
                // toast.
                if (currentMode == TransportMode.WIFI && !ensureWifiKeyChannel()) return
                val now = System.currentTimeMillis()
                // Throttles the not-connected toast to one every 2.5 s. A move still goes on to be
                // queued or sent after the toast.
                if (now - mouseFailToastAt > 2500L) {
                    mouseFailToastAt = now
                    _toast.value = getApplication<Application>().getString(R.string.trackpad_need_hid)
                }
            }
        }
        if (sx == 0 && sy == 0) return
        if (t === wifiTransport) {
            wifiMouseAccDx += sx
            wifiMouseAccDy += sy
            // Only one flush is pending at a time. Moves within the 8 ms window add up and go out
            // as one relative move.
            if (wifiMouseFlushJob == null) {
                wifiMouseFlushJob = viewModelScope.launch {
                    delay(8)
                    val ax = wifiMouseAccDx
                    val ay = wifiMouseAccDy
                    wifiMouseAccDx = 0
                    wifiMouseAccDy = 0
                    // The job reference is cleared before sending, so a move that arrives during
                    // the send starts a new batch instead of adding to one already read.
                    wifiMouseFlushJob = null
                    // A batch that adds up to zero, such as +5 then -5, sends nothing.
                    if (ax != 0 || ay != 0) wifiTransport.sendMouseMove(ax, ay)
                }
            }
        } else {
            t.sendMouseMove(sx, sy)
        }
    }

    fun mouseButton(button: Int, down: Boolean) {
        val t = mouseTransport()
        if (t === wifiTransport && currentMode == TransportMode.WIFI && !ensureWifiKeyChannel()) return
        t.sendMouseButton(button, down)
        // The haptic tick fires on press only, not on release.
        if (down) hapticHelper.tickTap()
    }

    fun mouseWheel(delta: Int) {
        val t = mouseTransport()
        if (t === wifiTransport && currentMode == TransportMode.WIFI && !ensureWifiKeyChannel()) return
        t.sendMouseWheel(delta)
    }

    fun trackpadShortcut(modifiers: List<String>, keys: List<Int>) {
        // Modifier names that are not a ModifierKey are dropped, not treated as an error, and the
        // combo is still sent with the rest.
        val mods = modifiers.mapNotNull { runCatching { com.galvidex.mobile.preset.ModifierKey.valueOf(it) }.getOrNull() }
        getTransport().sendKeyCombo(com.galvidex.mobile.preset.KeyAction(mods, keys, "trackpad"))
    }

    fun injectTextDelta(text: String) {
        if (text.isEmpty()) return
        viewModelScope.launch {
            injectTextDeltaCoroutine(text, this@PingerViewModel)
        }
    }

    /** 竖屏 IME 的 ✓/发送：不向 HID 发键。 */
    fun portraitImeSendLocal() {
        _toast.value = getApplication<Application>().getString(R.string.portrait_ime_enter_hint)
    }

    /** 竖屏预设键（Enter / 方向键 / Copy / Paste 等）。 */
    fun portraitHostKey(id: String) {
        // An unknown id returns before any key or haptic is sent.
        val action = when (id) {
            "ENTER" -> KeyAction(keys = listOf(0x28), label = "Enter")
            "BACKSPACE" -> KeyAction(keys = listOf(0x2A), label = "Backspace")
            "SPACE" -> KeyAction(keys = listOf(0x2C), label = "Space")
            "LEFT" -> KeyAction(keys = listOf(0x50), label = "Left")
            "RIGHT" -> KeyAction(keys = listOf(0x4F), label = "Right")
            "UP" -> KeyAction(keys = listOf(0x52), label = "Up")
            "DOWN" -> KeyAction(keys = listOf(0x51), label = "Down")
            "COPY" -> KeyAction(modifiers = listOf(ModifierKey.CTRL), keys = listOf(0x06), label = "Copy")
            "PASTE" -> KeyAction(modifiers = listOf(ModifierKey.CTRL), keys = listOf(0x19), label = "Paste")
            else -> return
        }
        getTransport().sendKeyCombo(action)
        hapticHelper.tickTap()
    }

    /**
     * Saves the layout draft: only the bindings of enabled slots are kept,
     * grouped by skin id.
     */
    fun commitLayoutEdit(
        exitToController: Boolean = true,
        successToastRes: Int = R.string.toast_layout_saved,
        successToastArg: String? = null
    ) {
        // Blocks a second save while one is running. The flag is set before the coroutine starts,
        // so a quick double tap cannot launch two saves.
        if (layoutSaveInProgress) return
        val draft = _layoutDraft.value ?: return
        // Does nothing without both a draft and the skin being edited.
        val skinId = layoutEditSkinId ?: return
        val namedId = layoutEditNamedId
        val enabledControls = draft.slots
            .filter { it.enabled }
            .map { it.controlId }
            .toSet()

        // Bindings of disabled slots are dropped. Insertion order from the LinkedHashMap carries
        // into each skin's list.
        val finalBindings = layoutDraftBindings.filterKeys { it in enabledControls }
        val bindingsBySkin: Map<String, List<ControlBinding>> = finalBindings.values.groupBy(
            keySelector = { it.first },
            valueTransform = { it.second }
        )

        layoutSaveInProgress = true
        viewModelScope.launch {
            commitLayoutEditCoroutine(
                draft,
                namedId,
                this@PingerViewModel,
                skinId,
                bindingsBySkin,
                successToastArg,
                successToastRes,
                exitToController
            )
        }
    }

    /** 退出编辑：丢弃增量绑定。 */
    fun discardLayoutEdit() {
        // Ignored while a save is in flight, so the draft that is being written is not cleared.
        if (layoutSaveInProgress) return
        // Dirty is computed before the state is cleared below. The "discarded" toast shows only
        // when the draft differs from the baseline.
        val dirty = _layoutDraft.value != null &&
            _layoutEditBaseline.value != null &&
            _layoutDraft.value != _layoutEditBaseline.value
        layoutDraftBindings.clear()
        _layoutDraft.value = null
        _layoutEditBaseline.value = null
        _layoutCommitHold.value = null
        if (dirty) {
            _toast.value = getApplication<Application>().getString(R.string.toast_layout_discarded)
        }
        _screen.value = AppScreen.CONTROLLER
    }

    fun setLocale(locale: AppLocale) {
        viewModelScope.launch {
            localeRepository.setLocale(locale)
            PingerApp.applyLocale(locale)
        }
    }

    fun fullKeyDown(action: KeyAction) {
        DebugAgentLog.log(
            "K",
            "PingerViewModel.kt:fullKeyDown",
            "full KB down",
            mapOf(
                "keys" to action.keys.toString(),
                "mods" to action.modifiers.toString(),
                "label" to action.label,
                "status" to getTransport().status.value.state.name,
                "t" to SystemClock.elapsedRealtime()
            )
        )
        getTransport().sendRawKey(action, pressed = true)
    }

    fun fullKeyUp(action: KeyAction) {
        DebugAgentLog.log(
            "K",
            "PingerViewModel.kt:fullKeyUp",
            "full KB up",
            mapOf(
                "keys" to action.keys.toString(),
                "status" to getTransport().status.value.state.name,
                "t" to SystemClock.elapsedRealtime()
            )
        )
        getTransport().sendRawKey(action, pressed = false)
    }

    fun releaseAllKeys() {
        getTransport().releaseAll()
    }

    fun clearToast() {
        _toast.value = ""
    }

    private val repository = PresetRepository(application)

    private val hostRepository = HostTargetRepository(application)

    private val localeRepository = LocaleRepository(application)

    private val hidTransport = HidTransport(application, viewModelScope)
    /**
     * Must stay declared after hidTransport, because Kotlin runs property initializers in order
     * and this one reads hidTransport.status.
     */
    private val wifiTransport = WifiConsoleTransport(viewModelScope, CustomLayoutRepository(application), hidTransport.status)

    private val hapticHelper = HapticFeedbackHelper(application)

    @Volatile private var currentHost: HostTarget = HostTarget.PC_HID
    @Volatile private var currentMode: TransportMode = TransportMode.BLUETOOTH

    private val _screen = MutableStateFlow(AppScreen.TRANSPORT)
    private val _toast = MutableStateFlow("")

    // ---- Control-layout editor state ----
    private var layoutSaveInProgress = false
    private val _layoutDraft = MutableStateFlow<PhoneLayout?>(null)
    private val layoutDraftBindings = LinkedHashMap<ControlId, Pair<String, ControlBinding>>()
    private val _layoutEditBaseline = MutableStateFlow<PhoneLayout?>(null)
    private val _layoutCommitHold = MutableStateFlow<PhoneLayout?>(null)

    private fun appStr(id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    private fun toast(id: Int, vararg args: Any) {
        _toast.value = appStr(id, *args)
    }

    /** WiFi 模式下连接伴侣通道；否则读取主机目标并连接当前传输。 */
    fun registerHid() {
        // Wi-Fi mode connects only the companion channels and skips the host lookup.
        if (currentMode == TransportMode.WIFI) {
            connectWifiCompanions()
            return
        }
        viewModelScope.launch {
            val host = hostRepository.hostFlow.first()
            currentHost = host
            DebugAgentLog.log(
                "A",
                "PingerViewModel.kt:registerHid",
                "registerHid start",
                mapOf(
                    "host" to host.name,
                    "mode" to currentMode.name,
                    "status" to getTransport().status.value.state.name,
                    "diag" to getTransport().status.value.diagCode
                )
            )
            // The HID transport learns the stored host before connect runs, so the connection uses
            // that target.
            hidTransport.onHostTargetChanged(host)
            getTransport().connect()
        }
    }

    fun disconnect() {
        // Releases held input on both transports, not only the current one, before the active link
        // is dropped.
        hidTransport.releaseAll()
        wifiTransport.releaseAll()
        getTransport().disconnect()
        if (currentMode == TransportMode.BLUETOOTH) {
            toast(R.string.toast_hid_cleared)
        }
    }

}
