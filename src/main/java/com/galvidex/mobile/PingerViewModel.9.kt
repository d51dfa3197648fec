package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.HostTargetRepository
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SkinPackCodec
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.ui.theme.ControllerSkin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PresetRepository(application)
    private val layoutRepository = LayoutRepository(application)
    private val hostRepository = HostTargetRepository(application)
    private val skinRepository = SkinRepository(application)
    private val skinPackCodec = SkinPackCodec(application)
    private val hidTransport: HidTransport
    @Volatile
    private lateinit var currentMode: TransportMode
    val _toast = MutableStateFlow("")
    private val _hostPickEpoch = MutableStateFlow(0)
    @Volatile
    private var currentHost: HostTarget

/**
 * With a null callback, no discoverable window is opened and only the selection toast is shown,
 * even in Bluetooth mode.
 */
fun setHostTarget(target: HostTarget, onNeedDiscoverable: (() -> Unit)?) {
        DebugAgentLog.log(
            "A",
            "PingerViewModel.kt:setHostTarget",
            "host target change",
            mapOf("from" to currentHost.name, "to" to target.name),
        )
        viewModelScope.launch {
            hostRepository.setHost(target)
            currentHost = target
            // A StateFlow skips equal values, so a rising counter makes observers react even when
            // the same host is picked again.
            _hostPickEpoch.value += 1
            (hidTransport as? com.galvidex.mobile.hid.HidTransport)?.onHostTargetChanged(target)
            // 蓝牙：切换主机时需要进入新主机的可发现（配对）窗口，并明确提示
            if (currentMode == TransportMode.BLUETOOTH && onNeedDiscoverable != null) {
                toast(R.string.toast_host_switching, target.displayName)

                // Bluetooth pairing for the new host has to start before the device goes
                // discoverable. If it fails, stop here so the device never becomes discoverable
                // for a host it can't pair with.
                val started = getTransport().beginSwitchHostPairing(120)
                if (!started) {
                    toast(R.string.toast_host_switch_fail, target.displayName)
                    return@launch
                }

                val ok = getTransport().makeDiscoverable(120)
                if (ok) onNeedDiscoverable() else toast(R.string.toast_host_discoverable_fail, target.displayName)
            } else {
                toast(R.string.toast_host_selected, target.displayName)
            }
        }
    }

    fun setSkin(skin: ControllerSkin) {
        viewModelScope.launch {
            val before = System.currentTimeMillis()
            val dualSensePresetId = BuiltinPresets.dualSenseGamepad().id
            val catalog = repository.catalogFlow.first()
            val switchingFromDualSense = catalog.activePresetId == dualSensePresetId
            // Leaving the DualSense gamepad preset restores a normal preset first: Vibe for the
            // VIBE skin, Photoshop for any other skin. The layout is restored along with it.
            if (switchingFromDualSense) {
                val restoreId = if (skin == ControllerSkin.VIBE) {
                    BuiltinPresets.vibeCodingWindows().id
                } else {
                    BuiltinPresets.photoshopWindows().id
                }
                repository.setActivePreset(restoreId)
                restoreLayoutAfterGamepad()
            }
            layoutRepository.clearActiveNamed()
            skinRepository.setSkinId(skin.name)
            // The Vibe preset is set here only when the restore step above has not already set it.
            if (skin == ControllerSkin.VIBE && !switchingFromDualSense) {
                repository.setActivePreset(BuiltinPresets.vibeCodingWindows().id)
            }
            _toast.value = skin.title(getApplication<Application>().resources)
        }
    }

    fun setNamedSkin(id: String) {
        viewModelScope.launch {
            // An unknown id changes nothing and shows no toast.
            val layout = layoutRepository.namedItems().firstOrNull { it.id == id } ?: return@launch
            layoutRepository.setActiveNamedId(layout.id)
            skinRepository.setSkinId(layout.baseSkin)
            _toast.value = layout.name
        }
    }

    fun setExternalSkin(id: String) {
        viewModelScope.launch {
            val record = skinPackCodec.catalog().items.firstOrNull { it.id == id }
                ?: run {
                    toast(R.string.toast_skin_not_found)
                    return@launch
                }
            layoutRepository.clearActiveNamed()
            skinRepository.setSkinId(record.id)
            // A packaged layout is copied only when no saved layout exists, so saved changes are
            // never replaced.
            if (layoutRepository.load(record.id) == null) {
                skinPackCodec.loadLayout(record.id)?.let { layoutRepository.save(record.id, it) }
            }
            val packagedPreset = skinPackCodec.loadOptionalPreset(record.id)
            if (packagedPreset != null) {
                // A blank preset id becomes "skin-" plus the record id, so "neon" gives
                // "skin-neon". A name that can't be sanitized falls back to the record name.
                repository.importPresetMergingByName(
                    packagedPreset.copy(
                        id = packagedPreset.id.ifBlank { "skin-${record.id}" },
                        name = PresetNames.sanitizeOrDefault(packagedPreset.name, record.name),
                    ),
                    false,
                )
            }
            _toast.value = record.name
        }
    }
}
