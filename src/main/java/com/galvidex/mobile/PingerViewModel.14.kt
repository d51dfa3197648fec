/*
 * Builds the screen's single UI state stream by combining the active config with status, gamepad,
 * capture and pending-slide flows and mapping each combined snapshot into a UiState. The config is
 * first passed through withDualSensePressOverrides, and that adjusted config then drives the
 * layout's slide sensitivities and any external skin's HID config. stateIn keeps upstream
 * collection running for five seconds after the last subscriber leaves. Its initial value repeats
 * the same mapping on defaults, so collectors see a complete state before every upstream flow has
 * emitted.
 */
package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.PingerSharePack
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetCatalog
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SharePackCodec
import com.galvidex.mobile.skin.ExternalSkinRuntime
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.GamepadLayouts
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * combine passes the latest value of each flow in an array, in the order the flows are listed.
     * It emits only after every flow has emitted once, then again on each later emission.
     */
    val uiState: StateFlow<UiState> =
        combine(
            repository.activeConfig,
            _status,
            _gamepadStatus,
            _capturingControl,
            captureVersion,
            _pendingSlideX,
            _pendingSlideY,
        ) { values: Array<Any?> ->
            val config = values[0] as PingerConfig
            val status = values[1] as BridgeStatus
            val gamepadStatus = values[2] as GamepadStatus
            val capturingControl = values[3] as String?
            val captureVersion = values[4] as Int
            val pendingSlideX = values[5] as Float
            val pendingSlideY = values[6] as Float
            val gameScreenVisible = values[7] as Boolean
            val systemOverlayVisible = values[8] as Boolean
            val lastKeyCode = values[9] as Int
            val lastKeyDown = values[10] as Boolean
            val sidebarOpen = values[11] as Boolean
            val externalSkin = values[12] as ExternalSkinRuntime?
            val catalog = values[13] as PresetCatalog?
            val presets = values[14] as List<Preset>
            val namedSkins = values[15] as List<NamedLayout>
            val skinFallback = values[16] as ControllerSkin
            val layoutFlow = values[17] as PhoneLayout
            // Everything below uses cfg, not config, so the config placed in UiState already
            // carries the press overrides.
            val cfg = config.withDualSensePressOverrides()
            // Slide sensitivity always comes from the config; the copy keeps the layout's other
            // fields.
            val layout =
                layoutFlow.copy(
                    slideSensitivityX = cfg.slideSensitivityX,
                    slideSensitivityY = cfg.slideSensitivityY,
                )
            // With builtinOverride set, the external skin syncs to the fallback only if it is
            // DualSense; any other fallback becomes XBOX_SERIES.
            val liveSkin = externalSkin?.let { ext ->
                val syncSkin = skinFallback.takeIf { it.isDualSense() } ?: ControllerSkin.XBOX_SERIES
                // The emitted state never carries a toast event, whatever the external skin held.
                ext.copy(
                    hidConfig = cfg,
                    syncSkin = if (ext.builtinOverride) syncSkin else ext.syncSkin,
                    toastEvent = null,
                )
            }
            // An external skin's sync skin wins; otherwise the layout picks its own skin, with
            // skinFallback as the default.
            val skin = liveSkin?.syncSkin ?: layout.skinOrFallback(skinFallback)
            UiState(
                config = cfg,
                status = status,
                gamepadStatus = gamepadStatus,
                capturingControl = capturingControl,
                captureVersion = captureVersion,
                pendingSlideX = pendingSlideX,
                pendingSlideY = pendingSlideY,
                externalSkin = liveSkin,
                catalog = catalog,
                presets = presets,
                namedSkins = namedSkins,
                layout = layout,
                skin = skin,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = run {
                // Same derivation as the mapper: defaults with overrides, and the repository's
                // current layout gets the config's sensitivities.
                val initialConfig = defaultConfig().withDualSensePressOverrides()
                val initialLayout =
                    layoutRepository.current.copy(
                        slideSensitivityX = initialConfig.slideSensitivityX,
                        slideSensitivityY = initialConfig.slideSensitivityY,
                    )
                // Empty statuses, lists and a null catalog stand until the upstream flows emit;
                // the skin falls back to the default config's gamepad skin.
                UiState(
                    config = initialConfig,
                    status = BridgeStatus(),
                    gamepadStatus = GamepadStatus(),
                    capturingControl = null,
                    captureVersion = 0,
                    pendingSlideX = 0f,
                    pendingSlideY = 0f,
                    externalSkin = null,
                    catalog = null,
                    presets = emptyList(),
                    namedSkins = emptyList(),
                    layout = initialLayout,
                    skin = initialLayout.skinOrFallback(defaultConfig().gamepadSkin),
                )
            },
        )
}
