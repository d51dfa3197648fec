package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetCatalog
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.transport.TransportStatus
import com.galvidex.mobile.voice.SpeechSession
import com.galvidex.mobile.wifi.WifiConsoleTransport
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    private var currentPreset: Preset? = null

    private var macroRunning = false

    private val repository: PresetRepository = PresetRepository(application.applicationContext)

    @Volatile
    private var consoleIp: String = ""

    val hidTransport: HidTransport = HidTransport(application.applicationContext)

    private val wifiTransport: WifiConsoleTransport = WifiConsoleTransport()

    private val speechSession: SpeechSession = SpeechSession(application.applicationContext)

    private data class ActivePress(
        val id: ControlId,
        val mode: PressMode,
        val action: KeyAction?,
        val longPressAction: KeyAction?,
        val longPressMs: Int,
        var holdSent: Boolean = false,
        var longFired: Boolean = false,
        var longJob: Job? = null,
        val macroId: String? = null,
        var injectFired: Boolean = false,
        var tapSent: Boolean = false
    )

    private data class CoreSlice(
        val catalog: PresetCatalog,
        val layout: PhoneLayout,
        val transport: TransportStatus,
        val mode: TransportMode,
        val consoleIp: String
    )

    private data class HiddenCaptionPrefs(
        val hidden: Triple<Set<String>, Set<String>, Boolean>,
        val showLabels: Boolean,
        val showIcons: Boolean
    )

    private fun runMacroSteps(steps: List<com.galvidex.mobile.preset.MacroStep>, name: String, phase: String) {
        if (steps.isEmpty()) return
        viewModelScope.launch {
            // Wait until any macro already running has finished.
            while (macroRunning) delay(16)
            macroRunning = true
            if (!ensureKeyChannel()) {
                // Clear the flag before bailing out, or every macro queued behind this one would
                // spin in the wait loop forever.
                macroRunning = false
                return@launch
            }
            pushAction("$phase ${name.take(6)}", "宏")
            for ((index, step) in steps.withIndex()) {
                val action = step.action
                val text = action.injectText
                // Steps with non-blank injectText are typed as text; all other steps go out as a
                // key combo.
                if (!text.isNullOrBlank()) {
                    dispatchInjectText(text, action.submitAfter, action.label)
                } else {
                    getTransport().sendKeyCombo(action)
                }
                // Progress is 1-based, so the second of five steps shows "2/5".
                pushAction(action.label.ifBlank { name }.take(12), "$phase ${index + 1}/${steps.size}")
                // The pause after each step never drops below 30 ms, so a step with delayMs 0 or
                // 10 still waits 30 ms, while 100 waits 100 ms.
                delay(step.delayMs.coerceAtLeast(30).toLong())
            }
            // Releasing the flag lets the next waiting macro start.
            macroRunning = false
        }
    }

    private fun bindingLabel(id: ControlId): String {
        // Read the volatile preset once so the null check and the lookup use the same value.
        val preset = currentPreset
        val binding = preset?.let { repository.bindingFor(it, id) }
        // A missing preset, missing binding or blank label falls back to the letter code.
        return binding?.action?.label?.ifBlank { null } ?: id.letterCode()
    }

    override fun onCleared() {
        speechSession.destroy()
        hidTransport.disconnect()
        wifiTransport.disconnect()
        super.onCleared()
    }

}
