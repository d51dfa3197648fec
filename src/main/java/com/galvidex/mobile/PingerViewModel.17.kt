package com.galvidex.mobile

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.hid.AsciiHidTyper
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.PressModeResolver
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.clickControlId
import com.galvidex.mobile.ui.localizeKnownLabel
import com.galvidex.mobile.ui.localizeInjectText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PingerViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val repository = PresetRepository.build(application.applicationContext)
    private val activePresses = mutableMapOf<ControlId, ActivePress>()
    private val _heldModifier = MutableStateFlow<ControlId?>(null)
    private var comboUsedWithHold = false
    private var macroRunning = false

    // 在 Flow 之外读取的当前板型
    @Volatile
    private var currentPreset: Preset? = null

    private fun dispatchInjectText(text: String, submitAfter: Boolean, label: String) {
        viewModelScope.launch {
            if (!ensureKeyChannel()) return@launch
            val resources: Resources = getApplication<Application>().resources
            val localized = localizeInjectText(text, resources)
            val logLabel = localizeKnownLabel(label.ifBlank { text }, resources)
            val (payload, submit) = when (currentMode) {
                TransportMode.BLUETOOTH -> {
                    // 蓝牙 HID 只能键入可映射的字符，无法键入时提示改用 Wi-Fi
                    val typeable = AsciiHidTyper.toHidTypeable(localized)
                        ?: AsciiHidTyper.toHidTypeable(text)
                    // Neither the localized text nor the raw text maps to HID keys. The action is
                    // logged without sending anything.
                    if (typeable == null) {
                        _toast.value = appStr(R.string.toast_bt_cjk_need_wifi, localized)
                        pushAction(logLabel)
                        return@launch
                    }
                    // Any of the three forms matching a submit phrase forces submit.
                    val vibeSubmit = AsciiHidTyper.isVibeSubmitPhrase(localized) ||
                        AsciiHidTyper.isVibeSubmitPhrase(text) ||
                        AsciiHidTyper.isVibeSubmitPhrase(typeable)
                    typeable to (submitAfter || vibeSubmit)
                }
                TransportMode.WIFI -> localized to submitAfter
            }
            val ok = transport.injectText(payload, submit)
            // The action is logged even when injection fails. The failure toast follows.
            pushAction(logLabel)
            if (!ok) {
                _toast.value = when (currentMode) {
                    TransportMode.BLUETOOTH -> appStr(R.string.toast_inject_need_chinese_ime)
                    TransportMode.WIFI -> appStr(
                        R.string.toast_text_inject_fail,
                        wifiTransport.lastInjectError ?: appStr(R.string.toast_inject_check_focus),
                    )
                }
            }
        }
    }

    /**
     * Removing the entry first means a repeated release for the same control finds no press and
     * goes to the no-press path. Cancelling longJob stops the long-press branch from firing after
     * release.
     */
    fun buttonUp(id: ControlId) {
        val press = activePresses.remove(id)
        press?.longJob?.cancel()
        val macroId = press?.macroId
        // A macro press plays only the macro's release steps and skips all modifier and button
        // handling.
        if (macroId != null) {
            val macro = currentPreset?.macros?.firstOrNull { it.id == macroId }
            if (macro != null) {
                runMacroSteps(macro.releaseSteps, macro.name, "抬起")
            }
            return
        }
        // A hold modifier is handled here only if it is the modifier currently held. This path
        // always returns, so a modifier release is processed even while a macro runs.
        if (id.isHoldModifier()) {
            if (_heldModifier.value == id) {
                // If the knob was used while the modifier was held, its tap action is dropped.
                // Only a button release is sent, and only if a hold was sent.
                if (!comboUsedWithHold) {
                    if (press != null && !press.injectFired) {
                        if (press.longFired) {
                            if (press.holdSent) {
                                transport.sendButton(id, false, null)
                            }
                        } else if (press.holdSent) {
                            transport.sendButton(id, false, null)
                            pushAction("抬起 ${press.action?.label ?: ""}".trim(), id.letterCode())
                        } else {
                            val preset = currentPreset
                            // With a long-press branch bound, the short action is sent only on
                            // release, and the log entry is prefixed "短按".
                            if (PressModeResolver.hasLongPressBranch(preset?.let { repository.bindingFor(it, id) })) {
                                val action = press.action
                                if (!action?.injectText.isNullOrBlank()) {
                                    dispatchInjectText(action!!.injectText!!, action.submitAfter, action.label)
                                } else if (action != null) {
                                    transport.sendKeyCombo(action)
                                }
                                val tapLabel = press.action?.label?.ifBlank { id.letterCode() } ?: id.letterCode()
                                pushAction("短按 $tapLabel", id.letterCode())
                            } else if (press.mode != PressMode.TAP && press.mode != PressMode.AUTO) {
                                if (press.holdSent) {
                                    transport.sendButton(id, false, null)
                                }
                            } else {
                                val action = press.action
                                if (!action?.injectText.isNullOrBlank()) {
                                    dispatchInjectText(action!!.injectText!!, action.submitAfter, action.label)
                                } else if (action != null) {
                                    transport.sendKeyCombo(action)
                                }
                                val tapLabel = press.action?.label?.ifBlank { id.letterCode() } ?: id.letterCode()
                                pushAction(tapLabel, id.letterCode())
                            }
                        }
                    }
                } else if (press != null && press.holdSent) {
                    transport.sendButton(id, false, null)
                }
                // Clearing the modifier and the combo flag together makes the next hold start
                // fresh.
                _heldModifier.value = null
                comboUsedWithHold = false
            }
            return
        }
        // Releases of other controls are ignored while a macro runs.
        if (macroRunning) return
        // A release with no tracked press is still forwarded, unless a modifier is held.
        if (press == null) {
            if (_heldModifier.value == null) {
                transport.sendButton(id, false, null)
            }
        } else if (press.longFired) {
            if (press.holdSent) {
                transport.sendButton(id, false, null)
            }
            pushAction("抬起", id.letterCode())
        } else if (press.holdSent) {
            transport.sendButton(id, false, null)
            pushAction("抬起 ${press.action?.label ?: ""}".trim(), id.letterCode())
        } else if (!press.tapSent) {
            val preset = currentPreset
            val binding = preset?.let { repository.bindingFor(it, id) }
            if (PressModeResolver.hasLongPressBranch(binding)) {
                press.action?.let { transport.sendKeyCombo(it) }
                val tapLabel = press.action?.label?.ifBlank { id.letterCode() } ?: id.letterCode()
                pushAction("短按 $tapLabel", id.letterCode())
            }
        }
    }

    fun knobDelta(id: ControlId, delta: Int) {
        val mod = _heldModifier.value
        // Marks the held modifier as used, which suppresses its tap action on release.
        if (mod != null) comboUsedWithHold = true
        val prefix = mod?.letterCode()?.let { "$it+" } ?: ""
        transport.sendKnobDelta(id, delta, mod)
        // A delta of 0 logs as "-0".
        val arrow = if (delta > 0) "+" else "-"
        val logPrefix = mod?.letterCode()?.let { "$it+" } ?: ""
        val buttonLine = "$logPrefix${id.letterCode()}"
        pushAction("$prefix${id.letterCode()} $arrow${kotlin.math.abs(delta)}", buttonLine)
    }

    fun stickMove(id: ControlId, nx: Float, ny: Float) {
        transport.sendStick(id, nx, ny)
    }

    fun knobClick(id: ControlId) {
        val mod = _heldModifier.value
        if (mod != null) comboUsedWithHold = true
        val prefix = mod?.letterCode()?.let { "$it+" } ?: ""
        // An unsaved layout draft takes precedence over the applied layout.
        val slot = (_layoutDraft.value ?: uiState.value.layout).slots.find { it.controlId == id }
        // An extra slot with a click binding sends that key combo instead of a button press.
        if (id in ControlId.EXTRA_SLOTS) {
            val preset = currentPreset
            val binding = if (preset != null) repository.bindingFor(preset, id) else null
            val click = binding?.actionClick
            if (click != null) {
                if (!ensureKeyChannel()) return
                transport.sendKeyCombo(click)
                val logLabel = click.label.ifBlank { id.letterCode() }
                pushAction("$prefix$logLabel", "$prefix${id.letterCode()}")
                return
            }
        }
        val sendId = slot?.clickControlId() ?: when (id) {
            ControlId.KNOB -> ControlId.KNOB_BUTTON
            ControlId.SCROLL -> ControlId.SCROLL_BUTTON
            ControlId.DIAL -> ControlId.DIAL_BUTTON
            else -> id
        }
        // Press and release go out back to back, both carrying the held modifier.
        transport.sendButton(sendId, true, mod)
        transport.sendButton(sendId, false, mod)
        val preset = currentPreset
        val action = preset?.let { repository.resolveAction(it, sendId, 1, mod) }
        val label = "$prefix${action?.label ?: sendId.letterCode()}"
        pushAction(label, "$prefix${sendId.letterCode()}")
    }

}
