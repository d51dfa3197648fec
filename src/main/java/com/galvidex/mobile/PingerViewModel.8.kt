package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.GamepadLayouts
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    // Preset repository.
    private val repository = PresetRepository(application)

    // Layout repository — current layout, named slots and the gamepad backup.
    private val layoutRepository = LayoutRepository(application)

    // Skin repository — currently selected skin id.
    private val skinRepository = SkinRepository(application)

    // Toast messages emitted from the preset and gamepad handlers.
    private val _toast = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    // Persisted phone layout — sampled whenever the user enters gamepad mode
    // so the layout can be restored when they leave.
    private val persistedLayoutFlow: Flow<PhoneLayout> = layoutRepository.currentFlow

    val hostPickEpoch: StateFlow<Int> = MutableStateFlow(0)

    /**
     * Switch the active preset by id. Selecting the DualSense gamepad preset
     * backs up the current layout and seeds the DualSense layout; switching away
     * from it restores the backed-up layout.
     *
     * @param id  the preset ID to activate.
     */
    fun selectPreset(id: String) {
        viewModelScope.launch {
            val ps5Id = BuiltinPresets.dualSenseGamepad().id
            // This is read before setActivePreset, so it reflects the preset that was active
            // before this call.
            val wasInDualsense = repository.catalogFlow.first().activePresetId == ps5Id
            val currentLayout = persistedLayoutFlow.first()
            val skinId = skinRepository.skinIdFlow.first()

            // If the caller asks for the PS5 preset, treat it the same as enter gamepad.
            if (id == ps5Id) {
                // The backup is skipped when the gamepad preset or layout is already active.
                // Otherwise the backup slot would be overwritten with the DualSense layout and the
                // user's own layout would be lost.
                if (!wasInDualsense && currentLayout.name != "layout-DUALSENSE") {
                    backupLayoutBeforeGamepad(currentLayout)
                }
                repository.setActivePreset(id)
                // Both entry paths clear the active named slot before saving the DualSense layout
                // over the current layout.
                layoutRepository.clearActiveNamed()
                layoutRepository.save(skinId, GamepadLayouts.dualSense())
                _toast.value = getApplication<Application>().getString(R.string.preset_ps5)
            } else {
                // Picking another non-gamepad preset outside gamepad mode leaves the saved layout
                // untouched.
                repository.setActivePreset(id)
                // Leaving gamepad mode for another preset — restore the backup.
                if (wasInDualsense) restoreLayoutAfterGamepad()
            }
        }
    }

    // ------------------------------------------------------------------
    // Gamepad mode toggle: enters / leaves the PS5 DualSense gamepad preset.
    // ------------------------------------------------------------------

    /**
     * Toggle the gamepad mode. Entering it backs up the user's current phone
     * layout, switches the active preset to the DualSense gamepad preset and
     * seeds the DualSense layout. Leaving the mode switches back to the
     * Photoshop (Windows) preset if the gamepad preset was active and restores
     * the backup.
     */
    fun toggleGamepadMode() {
        viewModelScope.launch {
            val ps5Id = BuiltinPresets.dualSenseGamepad().id
            val catalog = repository.catalogFlow.first()
            val inPs5 = catalog.activePresetId == ps5Id
            val nowCustom = persistedLayoutFlow.first().name ==
                "layout-DUALSENSE"
            // Either signal counts as gamepad mode. A DualSense layout under another preset still
            // triggers a restore, but the preset is only reverted when the gamepad preset itself
            // was active.
            if (inPs5 || nowCustom) {
                // Leaving gamepad mode: revert to the Photoshop preset if the gamepad preset was active.
                if (inPs5) repository.setActivePreset(BuiltinPresets.photoshopWindows().id)
                restoreLayoutAfterGamepad()
                _toast.value = getApplication<Application>()
                    .getString(R.string.toast_leave_ps5)
            } else {
                // Entering gamepad mode.
                val currentLayout = persistedLayoutFlow.first()
                val skinId = skinRepository.skinIdFlow.first()
                if (currentLayout.name != "layout-DUALSENSE") {
                    backupLayoutBeforeGamepad(currentLayout)
                }
                repository.setActivePreset(ps5Id)
                layoutRepository.clearActiveNamed()
                layoutRepository.save(skinId, GamepadLayouts.dualSense())
                _toast.value = getApplication<Application>()
                    .getString(R.string.edit_ps5_on)
            }
        }
    }

    private suspend fun backupLayoutBeforeGamepad(layout: PhoneLayout) {
        layoutRepository.saveBackup(layout)
    }

    /**
     * Restore the phone layout the user had before they entered gamepad mode.
     * Prefers the dedicated backup slot; falls back to the skin's default
     * layout when the backup is missing or is the gamepad layout itself.
     */
    private suspend fun restoreLayoutAfterGamepad() {
        // The skin is read fresh here, so the restore saves under whichever skin is current when
        // the mode is left.
        val skinId = skinRepository.skinIdFlow.first()
        val backup = layoutRepository.loadBackup()
        // A backup holding the gamepad layout is treated as missing, so leaving gamepad mode never
        // leaves the DualSense layout in place.
        if (backup != null && backup.name != "layout-DUALSENSE") {
            layoutRepository.save(skinId, backup)
        } else {
            // Fallback when there is no usable backup: the default layout for the current skin.
            val skinLayout = SkinLayouts.of(
                ControllerSkin.fromName(skinId)
            )
            layoutRepository.save(skinId, skinLayout)
        }
    }

}
