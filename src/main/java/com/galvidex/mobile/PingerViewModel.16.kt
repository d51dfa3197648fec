package com.galvidex.mobile

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.hid.AsciiHidTyper
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.PressModeResolver
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.voice.SpeechSession
import com.galvidex.mobile.wifi.WifiConsoleTransport
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file holds part of the PingerViewModel class: the handling of a button press,
// the hold or tap dispatch that follows it, and the microphone and speech input flow.
// Members used here but declared in other parts of the class:
//   val transport: InputTransport
//   fun pushAction(label: String, keyCode: String)
//   private fun ensureWifiKeyChannel(): Boolean
//   private fun appStr(id: Int, vararg args: Any?): String
//   fun toast(id: Int, vararg args: Any?)
//   private fun dispatchInjectText(text: String, submitAfter: Boolean, s: String)
//   private fun runMacroSteps(steps: List<MacroStep>, name: String, phase: String)
//   private fun bindingLabel(id: ControlId): String
//   class ActivePress
class PingerViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application
    private val appState = application.appGraph

    internal val repository: PresetRepository = appState.repository
    internal val wifiTransport: WifiConsoleTransport = WifiConsoleTransport(appState.httpClient)
    private val speechSession = SpeechSession(ctx)

    private val _showImeVoice = MutableStateFlow(false)
    private val _imeVoiceDraft = MutableStateFlow("")
    private val _heldModifier = MutableStateFlow<ControlId?>(null)
    @Volatile internal var currentHost: HostTarget = HostTarget.MAC
    @Volatile private var currentPreset: Preset? = null
    /// 当前生效的连接方式。
    @Volatile internal var currentMode: TransportMode = TransportMode.BLUETOOTH
    /// 按住修饰键期间是否发出过组合键。
    internal var comboUsedWithHold = false

    internal val _toast = MutableStateFlow("")

    internal val activePresses = mutableMapOf<ControlId, ActivePress>()

    // ── 按下：按模式发 tap 或 hold；有长按分支时延迟触发 ──
    fun buttonDown(id: ControlId) {
        val prevBinding = currentPreset?.let { repository.bindingFor(it, id) }
        // These three values only feed the log entry below. Dispatch resolves the binding again
        // after the stale-press cleanup.
        var prevAction = prevBinding?.action ?: currentPreset?.let { repository.resolveAction(it, id, layer = 1, pendingCombo = null) }
        val prevMode = PressModeResolver.effective(prevBinding, prevAction)
        // #region agent log
        DebugAgentLog.log("K", "PingerViewModel.kt:buttonDown", "pad down",
            mapOf(
                "id" to id.name,
                "mode" to prevMode.name,
                "keys" to (prevAction?.keys?.toString() ?: "null"),
                "label" to (prevAction?.label ?: ""),
                "status" to transport.status.value.state.name,
                "host" to currentHost.name,
                "t" to SystemClock.elapsedRealtime()
            ))
        // #endregion

        // MAC/iOS 下键盘通道未连接时，主动 resync 键盘通道。
        if ((currentHost == HostTarget.MAC || currentHost == HostTarget.IOS) &&
            transport.status.value.state != TransportConnectionState.CONNECTED) {
            // On MAC and iOS hosts, a press while the keyboard channel is not connected triggers a
            // resync, but the press is still processed.
            transport.resyncKeyboardChannel()
        }

        // 再按兜底：上一次未释放的同一按钮先释放（已发 hold 的须补发 up）
        activePresses.remove(id)?.let { prev ->
            prev.longJob?.cancel()
            // An earlier press of this button that never saw its release is closed out first. Its
            // pending long-press job is cancelled, and a key-up is sent only if a key-down went
            // out, so the host is never left with a stuck key.
            if (prev.holdSent) transport.sendButton(id, down = false, modifier = null)
        }

        val p = currentPreset
        val combo = _heldModifier.value

        if (id.isHoldModifier) {
            val binding = p?.let { repository.bindingFor(it, id) }
            var action = binding?.action ?: p?.let { repository.resolveAction(it, id, layer = 1, pendingCombo = null) }
            val mode = PressModeResolver.effective(binding, action)
            val inject = action?.injectText
            if (action != null && !inject.isNullOrBlank()) {
                dispatchInjectText(inject, action.submitAfter, action.label)
                // Text was already injected, so this is recorded as a TAP with injectTextSent set
                // and holdSent false.
                activePresses[id] = ActivePress(
                    id = id, mode = PressMode.TAP, action = action,
                    longAction = binding?.longPressAction,
                    longPressMs = binding?.longPressMs ?: 420,
                    longFired = false, holdSent = false, longJob = null,
                    macroId = null, injectTextSent = true
                )
                // The modifier still counts as held after injecting text, so the next button
                // pressed goes through the combo path.
                _heldModifier.value = id
                comboUsedWithHold = false
                pushAction(action.label.ifBlank { id.letterCode() }, id.letterCode())
                return
            }
            _heldModifier.value = id
            comboUsedWithHold = false
            val ap = ActivePress(
                id = id, mode = mode, action = action,
                longAction = binding?.longPressAction, longPressMs = binding?.longPressMs ?: 420,
                longFired = false, holdSent = false, longJob = null,
                macroId = null, injectTextSent = false
            )
            activePresses[id] = ap
            if (PressModeResolver.hasLongPressBranch(binding)) {
                // For a hold modifier with a long-press branch, the main action is sent as a key
                // combo once longPressMs elapses. A combo press in the meantime cancels this job.
                ap.longJob = viewModelScope.launch {
                    delay(ap.longPressMs.toLong())
                    ap.longFired = true
                    action?.let { ensureWifiKeyChannel(); transport.sendKeyCombo(it) }
                }
                pushAction("${id.letterCode()} 按住", id.letterCode())
            } else if (mode == PressMode.HOLD) {
                beginHoldOrTap(id, action, PressMode.HOLD, ap, null)
                // trimEnd drops the separator when there is no label, so "X 按住 · " becomes "X 按住".
                pushAction("${id.letterCode()} 按住 · ${action?.label ?: ""}".trimEnd('·', ' '), id.letterCode())
            } else {
                pushAction("${id.letterCode()} 按住", id.letterCode())
            }
            return
        }

        // ── 已按住修饰键时：发组合键 ──
        if (combo != null) {
            // This is set before the channel check, so the hold counts as used even if the combo
            // below is never sent.
            comboUsedWithHold = true
            // 先释放修饰键自身的长按任务与按住状态
            activePresses[combo]?.let { cp ->
                cp.longJob?.cancel()
                // The modifier's own key-down is released before the combo goes out. Clearing
                // holdSent stops a second key-up being sent for it later.
                if (cp.holdSent) {
                    transport.sendButton(combo, down = false, modifier = null)
                    cp.holdSent = false
                }
            }

            // 组合键：无论 TAP/HOLD 模式均发组合
            val combSect = p?.let { repository.resolveAction(it, id, layer = 1, pendingCombo = combo) }

            if (!ensureWifiKeyChannel()) return

            val inject = combSect?.injectText
            if (combSect != null && !inject.isNullOrBlank()) {
                dispatchInjectText(inject, combSect.submitAfter, combSect.label)
                return
            }

            val comboLabel = "${combo.letterCode()}+${id.letterCode()}"
            if (combSect != null) {
                transport.sendKeyCombo(combSect)
            } else {
                // With no resolved action, the button is tapped as a down/up pair carrying the
                // held modifier.
                transport.sendButton(id, down = true, modifier = combo)
                transport.sendButton(id, down = false, modifier = combo)
            }
            pushAction(combSect?.label?.let { "$comboLabel: $it" } ?: comboLabel, comboLabel)
            return
        }

        // MACRO：短按播 pressSteps
        if (p != null) {
            // Inject text on the resolved action takes priority over a macro bound to the same
            // button.
            val macroSect = repository.resolveAction(p, id, layer = 1, pendingCombo = null)
            val inject = macroSect?.injectText
            if (macroSect != null && !inject.isNullOrBlank()) {
                dispatchInjectText(inject, macroSect.submitAfter, macroSect.label)
                return
            }
            repository.macroFor(p, id)?.let { macro ->
                activePresses[id] = ActivePress(
                    id = id, mode = PressMode.TAP, action = null,
                    longAction = null, longPressMs = 420,
                    longFired = false, holdSent = false, longJob = null,
                    macroId = macro.id, injectTextSent = false
                )
                runMacroSteps(macro.pressSteps, macro.name, "按下")
                return
            }
        }

        val binding = p?.let { repository.bindingFor(it, id) }
        val action = binding?.action
            ?: p?.let { repository.resolveAction(it, id, layer = 1, pendingCombo = null) }
        val mode = PressModeResolver.effective(binding, action)

        val ap = ActivePress(
            id = id, mode = mode, action = action,
            longAction = binding?.longPressAction, longPressMs = binding?.longPressMs ?: 420,
            longFired = false, holdSent = false, longJob = null,
            macroId = null, injectTextSent = false
        )
        activePresses[id] = ap

        // With a long-press branch, the short action fires on key-down rather than waiting for
        // release. An action with no keys, no modifiers and blank inject text sends nothing here.
        if (PressModeResolver.hasLongPressBranch(binding)) {
            if (action != null) {
                val shortInject = action.injectText
                if (action.keys.isEmpty() && action.modifiers.isEmpty()) {
                    if (!shortInject.isNullOrBlank()) {
                        // 纯文本注入：短按立即发送
                        beginHoldOrTap(id, action, PressMode.TAP, ap, null)
                        pushAction(bindingLabel(id), id.letterCode())
                    }
                } else {
                    // 组合键：短按即发
                    beginHoldOrTap(id, action, PressMode.TAP, ap, null)
                    pushAction(bindingLabel(id), id.letterCode())
                }
            }
            // The long-press action runs only if this job survives longPressMs, by default 420 ms.
            ap.longJob = viewModelScope.launch {
                delay(ap.longPressMs.toLong())
                ap.longFired = true
                longPressAction(id, binding?.longPressAction, ap)
            }
        } else if (mode == PressMode.HOLD) {
            beginHoldOrTap(id, action, PressMode.HOLD, ap, null)
            pushAction(bindingLabel(id), id.letterCode())
        } else {
            beginHoldOrTap(id, action, PressMode.TAP, ap, null)
            pushAction(bindingLabel(id), id.letterCode())
        }
    }

    internal fun beginHoldOrTap(
        id: ControlId, action: KeyAction?, mode: PressMode, ap: ActivePress,
        pendingCombo: ControlId?
    ) {
        // With no action or no usable key channel, nothing is sent, and holdSent and tapSent stay
        // false.
        if (action == null) return
        if (!ensureWifiKeyChannel()) return
        val inject = action.injectText
        // Inject text wins over keys and never sets holdSent, so no key-up follows it.
        if (!inject.isNullOrBlank()) {
            dispatchInjectText(inject, action.submitAfter, action.label)
            return
        }
        // #region agent log
        DebugAgentLog.log("K", "PingerViewModel.kt:beginHoldOrTap", "dispatch",
            mapOf("id" to id.name, "mode" to mode.name, "keys" to action.keys.toString(),
                "status" to transport.status.value.state.name, "t" to SystemClock.elapsedRealtime()),
            hypothesisId = "post-fix")
        // #endregion
        when (mode) {
            // HOLD sends only the key-down. holdSent records that a matching key-up is still owed.
            PressMode.HOLD -> { transport.sendButton(id, down = true, modifier = pendingCombo); ap.holdSent = true }
            // AUTO is dispatched as a single key combo, the same as TAP.
            PressMode.TAP, PressMode.AUTO -> { transport.sendKeyCombo(action); ap.tapSent = true }
        }
    }

    fun startMic() {
        // The voice editor opens only on a connected transport. The toast names the Wi-Fi or
        // keyboard requirement based on the current mode.
        if (transport.status.value.state != TransportConnectionState.CONNECTED) {
            toast(
                if (currentMode == TransportMode.WIFI) R.string.toast_mic_need_wifi
                else R.string.keyboard_disconnected
            )
            return
        }
        _imeVoiceDraft.value = ""
        _showImeVoice.value = true
    }

    fun stopMic() {
        // cancel = true stops the session without delivering a result.
        speechSession.stop(cancel = true)
    }

    fun setImeVoiceDraft(text: String) {
        _imeVoiceDraft.value = text
    }

    fun dismissImeVoice() {
        _showImeVoice.value = false
    }

    fun submitImeVoice() {
        val text = _imeVoiceDraft.value
        // The draft is read before the editor closes. Injection runs in a coroutine because
        // onSpeechFinal suspends.
        _showImeVoice.value = false
        viewModelScope.launch { onSpeechFinal(text) }
    }

    /** 系统语音识别完成，结果先进编辑框供用户确认/修改。 */
    fun onSystemSpeechResult(text: String?) {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            // An empty or null result still opens the editor, and any earlier draft is left
            // unchanged.
            if (!_showImeVoice.value) _showImeVoice.value = true
            return
        }
        _imeVoiceDraft.value = trimmed
        _showImeVoice.value = true
    }

    private suspend fun onSpeechFinal(text: String) {
        val final = text.trim()
        // Blank text is dropped without a toast.
        if (final.isEmpty()) return
        when (currentMode) {
            TransportMode.WIFI -> {
                // Wi-Fi 通道注入文字；失败时提示最近的注入错误。
                _toast.value = if (transport.injectText(final, submitAfter = false)) {
                    appStr(R.string.toast_speech_result, final)
                } else {
                    // When no inject error was recorded, the toast falls back to the focus hint.
                    appStr(R.string.toast_wifi_inject_fail, wifiTransport.lastInjectError ?: appStr(R.string.toast_inject_check_focus))
                }
            }
            TransportMode.BLUETOOTH -> {
                // 蓝牙注入失败时：无法转成 HID 击键的文字提示切 Wi-Fi，否则提示需要中文输入法。
                val success = transport.injectText(final, submitAfter = false)
                _toast.value = when {
                    success -> appStr(R.string.toast_speech_result, final)
                    AsciiHidTyper.toHidTypeable(final) == null ->
                        appStr(R.string.toast_bt_cjk_need_wifi, final)
                    else -> appStr(R.string.toast_inject_need_chinese_ime)
                }
            }
        }
    }

}
