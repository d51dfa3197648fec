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
    private val repository = PresetRepository(application)

    @Volatile
    private var currentPreset: Preset? = null
    private val _layoutDraft = MutableStateFlow<PhoneLayout?>(null)
    private val layoutRepository = LayoutRepository(application)
    private var layoutEditNamedId: String? = null
    private var layoutEditSkinId: String? = null
    internal var layoutSaveInProgress = false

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
            // Press overrides are applied before the config feeds the layout, so slide
            // sensitivities always come from the overridden config.
            val cfg = config.withDualSensePressOverrides()
            val layout =
                layoutFlow.copy(
                    slideSensitivityX = cfg.slideSensitivityX,
                    slideSensitivityY = cfg.slideSensitivityY,
                )
            val liveSkin = externalSkin?.let { ext ->
                val syncSkin = skinFallback.takeIf { it.isDualSense() } ?: ControllerSkin.XBOX_SERIES
                ext.copy(
                    hidConfig = cfg,
                    syncSkin = if (ext.builtinOverride) syncSkin else ext.syncSkin,
                    toastEvent = null,
                )
            }
            // An external skin's sync skin takes precedence over the layout's own skin and the
            // fallback.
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
                // Mirrors the combine derivation using default config, so the first emitted state
                // matches what a live update would produce.
                val initialConfig = defaultConfig().withDualSensePressOverrides()
                val initialLayout =
                    layoutRepository.current.copy(
                        slideSensitivityX = initialConfig.slideSensitivityX,
                        slideSensitivityY = initialConfig.slideSensitivityY,
                    )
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

    fun resetLayout() {
        // Resetting is a no-op while a save is running or when no layout is being edited.
        if (layoutSaveInProgress || _layoutDraft.value == null) return
        viewModelScope.launch {
            // Commits the reset draft without leaving the layout editor.
            fun persistStay(toastRes: Int, toastArg: String? = null) {
                commitLayoutEdit(false, toastRes, toastArg)
            }

            val resetDraft = _layoutDraft.value ?: return@launch
            // One timestamp is taken up front so whichever branch runs stamps the draft with the
            // same reset time.
            val resetAt = System.currentTimeMillis().toString()
            val activePresetId = repository.catalogFlow.first().activePresetId
            // The catalog read suspends, so re-check that the draft is still the same instance and
            // no save has started; otherwise the reset is dropped rather than overwriting a newer
            // draft.
            if (_layoutDraft.value !== resetDraft || layoutSaveInProgress) return@launch
            // The built-in DualSense preset takes priority over any external skin or named layout
            // when choosing reset defaults.
            if (activePresetId == BuiltinPresets.dualSenseGamepad().id) {
                val d = GamepadLayouts.dualSense()
                _layoutDraft.value =
                    d.copy(
                        updatedAt = resetAt,
                        slots = d.slots.filter { it.controlId !in ControlId.EXTRA_SLOTS }.map { it.copy() },
                        edited = false,
                    )
                persistStay(R.string.toast_layout_reset_ps5)
                return@launch
            }
            val externalSkin = uiState.value.externalSkin
            val def = externalSkin?.defaultLayout
            if (externalSkin != null && def != null) {
                // For an external skin, custom slot images are also cleared so the reset shows the
                // skin's own defaults.
                _layoutDraft.value =
                    def.copy(
                        updatedAt = resetAt,
                        slots = def.slots.filter { it.controlId !in ControlId.EXTRA_SLOTS }
                            .map { it.copy(customImage = null) },
                        edited = false,
                    )
                persistStay(R.string.toast_layout_reset_named, externalSkin.name.ifBlank { def.name })
                return@launch
            }
            val namedSrcId = layoutEditNamedId
            val namedSrc = namedSrcId?.let { id -> layoutRepository.namedItems().firstOrNull { it.id == id } }
            // Checked again before writing the draft, because the draft or save flag may have
            // changed since the first check.
            if (_layoutDraft.value !== resetDraft || layoutSaveInProgress) return@launch
            // A named layout's base skin wins over the skin id recorded when editing began.
            val skin = namedSrc?.baseSkin?.let { ControllerSkin.fromName(it) }
                ?: ControllerSkin.fromName(layoutEditSkinId)
            val d = SkinLayouts.of(skin)
            _layoutDraft.value =
                d.copy(
                    updatedAt = resetAt,
                    slots = d.slots.filter { it.controlId !in ControlId.EXTRA_SLOTS }.map { it.copy() },
                    edited = false,
                )
            persistStay(
                R.string.toast_layout_reset_named,
                namedSrc?.name?.takeIf { it.isNotBlank() } ?: d.name.takeIf { it.isNotBlank() } ?: skin.titleZh,
            )
        }
    }

    fun exportSharePackJson(
        includeLayout: Boolean = true,
        includePreset: Boolean = true,
        layoutName: String? = null,
        presetName: String? = null,
        full: Boolean = false,
    ): String {
        val s = uiState.value
        // A null or blank layoutName keeps the layout's current name.
        val layout = if (includeLayout) s.layout?.let { lay ->
            lay.copy(name = layoutName?.trim()?.takeIf { it.isNotEmpty() } ?: lay.name)
        } else null
        val preset = if (includePreset) currentPreset?.let { p ->
            p.copy(name = PresetNames.sanitize(presetName) ?: PresetNames.sanitizeOrDefault(p.name))
        } else null
        val dualsense = BuiltinPresets.dualSenseGamepad().id
        // A full export includes every catalog preset except the built-in DualSense one, or an
        // empty list when there is no catalog; otherwise presets and named skins are omitted.
        val presets = if (full) s.catalog?.presets.orEmpty()
            .filter { it.id != dualsense } else null
        val internals = if (full) s.namedSkins else null
        return SharePackCodec.encode(
            PingerSharePack(
                layout = layout,
                preset = preset,
                builtinSkin = if (includeLayout) s.skin.name else null,
                presets = presets,
                namedSkins = internals
            )
        )
    }

    /**
     * Returns whether decoding succeeded; the import itself runs later in the view model scope.
     */
    fun importSharePackJson(raw: String): Boolean {
        val pack = SharePackCodec.decode(raw).getOrElse { e ->
            toast(R.string.toast_import_fail, e.message ?: appStr(R.string.toast_unknown_error))
            return false
        }
        viewModelScope.launch {
            importSharePackInternal(pack, overwriteSameName = false)
        }
        return true
    }

    fun importSharePackFromSync(raw: String): Boolean {
        val pack = SharePackCodec.decode(raw).getOrElse { e ->
            toast(R.string.toast_import_fail, e.message ?: appStr(R.string.toast_unknown_error))
            return false
        }
        viewModelScope.launch {
            // Sync imports overwrite entries with the same name, unlike manual imports.
            importSharePackInternal(pack, overwriteSameName = true)
        }
        return true
    }

}
