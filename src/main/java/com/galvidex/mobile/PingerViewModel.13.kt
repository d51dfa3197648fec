/*
 * Holds the launcher's UI state and switches it between two phases. loadFromPreferences enters the
 * LAUNCHER phase with a chosen preset, and reset returns to STARTUP with no preset. Each method
 * first sets the individual state flows and fields, then builds a whole new UiState. Knob, swipe
 * and importance defaults come from the active grid profile and the stock millimetre sizes. The
 * current layout draft and its bindings are copied into the new state, so they survive both
 * transitions.
 */
package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.controlRole
import com.galvidex.mobile.preset.copyAsSkinExtra
import com.galvidex.mobile.preset.isRotaryLike
import com.galvidex.mobile.preset.preferredStockCloneSource
import com.galvidex.mobile.preset.resolveCloneSource
import com.galvidex.mobile.preset.stockCloneCandidates
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Both methods replace _uiState.value wholesale, so any UiState field they do not pass falls back
 * to its constructor default.
 */
class PingerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every nullable or defaulted argument has a fallback below, so callers only pass what they
     * restored from preferences.
     */
    fun loadFromPreferences(
        preset: Preset,
        presets: List<Preset>,
        skins: List<SkinId>,
        selectedSkin: SkinId,
        externalLayouts: List<ExternalSkinLayout> = emptyList(),
        selectedExternalSkinId: String? = null,
        adbAvailable: Boolean? = null,
        knobSpeedByPreset: Map<String, Float?> = emptyMap(),
        gridProfile: GridSizeProfile? = null,
        knobLeftRightDefault: Float? = null,
        pageSwipe: PageSwipeConfig? = null,
        homeCarousel: Boolean? = null,
        carouselIntervalSec: Int? = null
    ) {
        // When adbAvailable is null, the last known value from the current UiState is kept. The
        // result drives both the two-finger long-press flag and the status message.
        val adb = adbAvailable ?: _uiState.value.adbAvailable
        currentPreset = preset
        reloadPresetBindings()
        _selectedPresetId.value = preset.id
        _selectedPreset.value = preset
        _bindings.value = preset.bindings
        _skinSelectorVisible.value = false
        // The per-preset knob speeds live in UiState.knobSpeedByPreset instead, so this flow is
        // only cleared here.
        _knobSpeeds.value = emptyMap()
        _twoFingerLongPressEnabled.value = adb
        _toast.value = null
        // The chosen profile is stored in gridSizeProfile and also held locally, so every default
        // below is derived from the same profile.
        val nextGrid = gridProfile ?: stockGridSizeProfile
        gridSizeProfile = nextGrid
        // A null speed in knobSpeedByPreset falls back to the KNOB binding's stepResolution of the
        // preset being loaded, then to 600f. That fallback applies to every entry, whatever its
        // key. For example, {"x" to null} with no KNOB binding gives {"x" to 600f}.
        _uiState.value = UiState(
            phase = AppPhase.LAUNCHER,
            presets = presets,
            selectedPresetId = preset.id,
            selectedPreset = preset,
            skin = selectedSkin,
            controllerSkins = skins,
            externalSkins = externalLayouts,
            selectedExternalSkinId = selectedExternalSkinId,
            knobSpeedByPreset = knobSpeedByPreset.mapValues { (presetId, value) ->
                value ?: preset.bindings.firstOrNull { it.controlId == ControlId.KNOB }?.stepResolution?.value ?: 600f
            },
            knobLeftRight = nextGrid.defaultsFromMm(
                stockSizesMm,
                nextGrid,
                mapOf(
                    ControlId.KNOB to (knobLeftRightDefault ?: 0.5f),
                    ControlId.SCROLL to 0.5f
                )
            ),
            pageSwipe = nextGrid.defaultsFromMm(
                stockSizesMm,
                nextGrid,
                mapOf(
                    ControlId.SWIPE_HORIZONTAL to 0.5f,
                    ControlId.SWIPE_VERTICAL to 0.5f
                )
            ),
            importanceByControl = nextGrid.defaultsFromMm(stockSizesMm, nextGrid, importanceValues),
            homeCarousel = homeCarousel ?: false,
            carouselIntervalSec = carouselIntervalSec ?: 10,
            message = if (adb) "ADB 已连接" else "先用 USB 执行一次 ./adb-grant-permission.sh 授权。",
            layoutDraft = _layoutDraft.value,
            layoutDraftBindings = layoutDraftBindings.values.map { it.second }
        )
        // Runs only after the new state is published. It receives the raw pageSwipe argument, not
        // the derived UiState.pageSwipe map.
        startCarouselIfNeeded(nextGrid, pageSwipe)
    }

    /**
     * Clears all preset-related state and returns to STARTUP, keeping the preset and skin lists
     * that were passed in.
     */
    fun reset(presets: List<Preset>, skins: List<SkinId>, selectedSkin: SkinId, externalLayouts: List<ExternalSkinLayout> = emptyList(), selectedExternalSkinId: String? = null) {
        // The carousel is stopped first so no timer tick runs against the cleared state.
        carouselTimer?.cancel()
        carouselTimer = null
        currentPreset = null
        presetBindings = emptyList()
        // Restores the swipe panel band to its starting span of 0.7 to 0.9.
        swipePanelTopY = 0.7f
        swipePanelBottomY = 0.9f
        lastSwipePanelColor = ""
        _selectedPresetId.value = null
        _selectedPreset.value = null
        _bindings.value = emptyList()
        _capture.value = null
        _skinSelectorVisible.value = false
        _knobSpeeds.value = emptyMap()
        _twoFingerLongPressEnabled.value = false
        _toast.value = null
        // Always returns to the stock profile, ignoring any profile loaded earlier.
        val nextGrid = stockGridSizeProfile
        gridSizeProfile = nextGrid
        // Both two-finger long-press flags are forced to false here, and no preset is selected.
        // The home carousel and its interval take UiState defaults.
        _uiState.value = UiState(
            phase = AppPhase.STARTUP,
            presets = presets,
            skin = selectedSkin,
            controllerSkins = skins,
            externalSkins = externalLayouts,
            selectedExternalSkinId = selectedExternalSkinId,
            knobLeftRight = nextGrid.defaultsFromMm(stockSizesMm, nextGrid, mapOf(ControlId.KNOB to 0.5f, ControlId.SCROLL to 0.5f)),
            pageSwipe = nextGrid.defaultsFromMm(
                stockSizesMm,
                nextGrid,
                mapOf(
                    ControlId.SWIPE_HORIZONTAL to 0.5f,
                    ControlId.SWIPE_VERTICAL to 0.5f
                )
            ),
            importanceByControl = nextGrid.defaultsFromMm(stockSizesMm, nextGrid, importanceValues),
            message = "正在检查 ADB。",
            twoFingerLongPressEnabled = false,
            twoFingerLongPressSavedEnabled = false,
            layoutDraft = _layoutDraft.value,
            layoutDraftBindings = layoutDraftBindings.values.map { it.second }
        )
    }
}
