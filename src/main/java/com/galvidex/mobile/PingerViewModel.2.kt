package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.HapticRepository
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.HostTargetRepository
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.LocaleRepository
import com.galvidex.mobile.preset.OnboardingRepository
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SfxPackCodec
import com.galvidex.mobile.preset.SfxRepository
import com.galvidex.mobile.preset.SkinPackCodec
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.preset.TrackpadPrefs
import com.galvidex.mobile.preset.TrackpadRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.TransportModeRepository
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.skin.loadRuntime
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.voice.SpeechSession
import com.galvidex.mobile.wifi.SettingsSyncClient
import com.galvidex.mobile.wifi.WifiConsoleTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PingerViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = PresetRepository(app)
    private val layoutRepository = LayoutRepository(app)
    private val hostRepository = HostTargetRepository(app)
    private val skinRepository = SkinRepository(app)
    private val skinPackCodec = SkinPackCodec(app)
    /**
     * The external skin catalog is read once, synchronously, during construction.
     */
    private val _externalSkins = MutableStateFlow(skinPackCodec.catalog().items)
    private val transportModeRepository = TransportModeRepository(app)
    private val onboardingRepository = OnboardingRepository(app)
    private val localeRepository = LocaleRepository(app)
    private val hapticRepository = HapticRepository(app)
    private val trackpadRepository = TrackpadRepository(app)
    private val sfxRepository = SfxRepository(app)
    private val sfxPackCodec = SfxPackCodec(app)
    private val hapticHelper = HapticFeedbackHelper(app)
    private val keySoundPlayer = KeySoundPlayer(app)
    val hapticEnabled = hapticRepository.enabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val hapticIntensity = hapticRepository.intensityFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, HapticIntensity.MEDIUM)
    val trackpadPrefs = trackpadRepository.prefsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, TrackpadPrefs())
    val sfxEnabled = sfxRepository.enabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val sfxPackId = sfxRepository.packIdFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "builtin.mx-brown")
    val sfxVolume = sfxRepository.volumeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0.7f)
    private val _externalSfx = MutableStateFlow(sfxPackCodec.catalog().items)
    val externalSfx = _externalSfx.asStateFlow()
    /** 编辑模式下的临时布局（未保存）；null 表示未处于编辑。 */
    private val _layoutDraft = MutableStateFlow<PhoneLayout?>(null)
    private val layoutDraftBindings = mutableMapOf<ControlId, Pair<String, ControlBinding>>()
    private val _layoutEditBaseline = MutableStateFlow<PhoneLayout?>(null)
    /** 提交时短暂保持的草稿布局。 */
    private val _layoutCommitHold = MutableStateFlow<PhoneLayout?>(null)
    val connectGuideSeen = onboardingRepository.connectGuideSeen
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val invertPanelSwipe = onboardingRepository.invertPanelSwipe
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val splashAnimationEnabled = onboardingRepository.splashAnimationEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    @Volatile
    private var currentPreset: Preset? = null
    @Volatile
    private var currentHost: HostTarget = HostTarget.WINDOWS
    @Volatile
    private var currentMode: TransportMode = TransportMode.BLUETOOTH
    @Volatile
    private var consoleIp: String = ""
    @Volatile
    private var consolePort: Int = 8766
    private val hidTransport: HidTransport = HidTransport(
        context = app,
        repository = repository,
        presetProvider = { currentPreset },
        hostProvider = { currentHost },
    )
    private val wifiTransport = WifiConsoleTransport(
        repository = repository,
        presetProvider = { currentPreset },
        hostProvider = { currentHost },
        ipProvider = { consoleIp },
        portProvider = { consolePort },
    )
    private val settingsSyncClient: SettingsSyncClient = SettingsSyncClient(
        ipProvider = { consoleIp },
        portProvider = { consolePort },
        importHandler = { raw ->
            importSharePackFromSync(raw)
        },
        exportProvider = { includeSkins ->
            exportSharePackJson(includeSkins = includeSkins)
        },
        includeExternalSkins = true,
    )
    private val speechSession = SpeechSession(app)
    private val _lastAction = MutableStateFlow("")
    private val _recentActions = MutableStateFlow<List<RecentAction>>(emptyList())
    private val _screen = MutableStateFlow(AppScreen.CONTROLLER)
    private val _heldModifier = MutableStateFlow<ControlId?>(null)
    private val _toast = MutableStateFlow("")
    private val _showImeVoice = MutableStateFlow(false)
    private val _imeVoiceDraft = MutableStateFlow("")
    private val _hiddenPresetIds = MutableStateFlow<Set<String>>(emptySet())
    private val _hiddenSkinNames = MutableStateFlow<Set<String>>(emptySet())
    private val _showHiddenItems = MutableStateFlow(false)

    init {
        viewModelScope.launch {
            // Only the first stored host is pushed to hidTransport.onHostTargetChanged. Later host
            // changes reach currentHost through uiState but do not call onHostTargetChanged from
            // here.
            hostRepository.hostFlow.first().let { host ->
                currentHost = host
                hidTransport.onHostTargetChanged(host)
            }
        }
        viewModelScope.launch {
            repository.hiddenPresetIdsFlow.collect { ids ->
                _hiddenPresetIds.value = ids
            }
        }
        viewModelScope.launch {
            skinRepository.hiddenSkinNamesFlow.collect { names ->
                _hiddenSkinNames.value = names
            }
        }
        viewModelScope.launch {
            hapticEnabled.collect { enabled ->
                hapticHelper.enabled = enabled
            }
        }
        viewModelScope.launch {
            hapticIntensity.collect { level ->
                hapticHelper.intensity = level
            }
        }
        viewModelScope.launch {
            sfxEnabled.collect { enabled ->
                keySoundPlayer.enabled = enabled
            }
        }
        viewModelScope.launch {
            sfxVolume.collect { volume ->
                keySoundPlayer.volume = volume
            }
        }
        viewModelScope.launch {
            combine(sfxPackId, skinRepository.skinIdFlow, _externalSkins) { packId, skinId, skins ->
                if (packId.startsWith(AppBuiltinKeySounds.SYNC_ID_PREFIX)) {
                    val name = skins.find { it.id == skinId }?.displayName
                    AppBuiltinKeySounds.defaultForSkin(skinId, name)
                } else {
                    packId
                }
            }.collect { resolvedId ->
                keySoundPlayer.setActivePackId(resolvedId)
            }
        }
        viewModelScope.launch {
            hidTransport.status.collect { hidStatus ->
                PingerForegroundService.updateHidStatus(app, hidStatus.connected)
            }
        }
    }

    private val activePresses = mutableMapOf<ControlId, ActivePress>()
    /** 已持久化的当前皮肤布局（不含编辑草稿）。 */
    private val persistedLayoutFlow = combine(
        skinRepository.skinIdFlow,
        layoutRepository.namedCatalogFlow,
        _externalSkins,
    ) { id, namedCatalog, _ -> id to namedCatalog }.flatMapLatest { (id, namedCatalog) ->
        val resolvedId = ControllerSkin.resolveBuiltin(id)?.name
            ?: id.takeIf { it.startsWith(AppExternalSkin.SYNC_PACK_ID_PREFIX) }
        when {
            // An active named layout takes precedence over the skin id. Otherwise builtin and
            // sync-prefixed skins load their stored layout, and any other id builds a layout from
            // the external skin catalog.
            namedCatalog.activeLayout != null -> flowOf(namedCatalog.activeLayout!!)
            resolvedId != null -> layoutRepository.layoutFlow(resolvedId)
            else -> flowOf(
                AppExternalSkin.buildLayout(
                    AppExternalSkin.resolveCatalogItem(id, _externalSkins.value),
                ),
            )
        }
    }
    /** 界面展示用布局：编辑草稿优先，其次为提交保持的草稿，否则为已持久化布局。 */
    private val displayLayoutFlow = combine(
        persistedLayoutFlow,
        _layoutDraft,
        _layoutCommitHold,
    ) { persisted, draft, hold -> draft ?: hold ?: persisted }
    private val effectiveSkinFlow = combine(
        skinRepository.skinIdFlow,
        layoutRepository.namedCatalogFlow,
    ) { id, namedCatalog ->
        when {
            // The skin follows the active named layout's skinId when there is one. An unresolvable
            // id falls back to standardController in both branches.
            namedCatalog.activeLayout != null ->
                ControllerSkin.resolveBuiltin(namedCatalog.activeLayout!!.skinId)
                    ?: ControllerSkin.standardController
            else -> ControllerSkin.resolveBuiltin(id) ?: ControllerSkin.standardController
        }
    }
    private val externalRuntimeFlow = combine(
        skinRepository.skinIdFlow,
        layoutRepository.namedCatalogFlow,
        _externalSkins,
    ) { id, namedCatalog, _ ->
        when {
            // With a named layout active or a builtin skin selected, there is no external runtime.
            // Only a non-builtin skin id is loaded through skinPackCodec.
            namedCatalog.activeNamedId != null -> null
            ControllerSkin.resolveBuiltin(id) != null -> null
            else -> skinPackCodec.loadRuntime(id)
        }
    }

    /**
     * Flows are combined in nested groups and unpacked as pairs and triples. Each combine call
     * here has at most five sources.
     */
    val uiState: StateFlow<UiState> = combine(
        combine(
            repository.catalogFlow,
            displayLayoutFlow,
            combine(
                transportModeRepository.modeFlow,
                hidTransport.status,
                wifiTransport.status,
                combine(
                    transportModeRepository.hostIpFlow,
                    transportModeRepository.hostPortFlow,
                ) { ip, port -> ip to port },
            ) { mode, hidStatus, wifiStatus, (ip, port) ->
                currentMode = mode
                // These assignments run inside the combine, so the transports' IP and port
                // providers follow stored settings only while uiState is collected.
                // SharingStarted.Eagerly keeps that true for the life of viewModelScope.
                consoleIp = ip
                consolePort = port
                ModeSlice(
                    mode = mode,
                    transport = if (mode == TransportMode.WIFI) wifiStatus else hidStatus,
                    ip = ip,
                    port = port,
                )
            },
        ) { catalog, layout, modeSlice ->
            CoreSlice(
                catalog = catalog,
                layout = layout,
                transport = modeSlice.transport,
                mode = modeSlice.mode,
                consoleIp = modeSlice.ip,
            ) to modeSlice.port
        },
        combine(
            combine(
                _screen,
                _heldModifier,
                _toast,
                hostRepository.hostFlow,
            ) { screen, held, toast, host -> Triple(screen, held, toast) to host },
            combine(
                effectiveSkinFlow,
                layoutRepository.namedCatalogFlow,
                localeRepository.localeFlow,
                combine(_layoutDraft, _layoutEditBaseline) { draft, baseline -> draft to baseline },
            ) { skin, named, locale, (draft, baseline) ->
                Triple(skin, named, locale) to
                    (if (draft == null || baseline == null) false else draft != baseline)
            },
            combine(
                speechSession.state,
                _showImeVoice,
                _imeVoiceDraft,
                combine(
                    combine(
                        _hiddenPresetIds,
                        _hiddenSkinNames,
                        _showHiddenItems,
                    ) { presets, skins, showHidden -> Triple(presets, skins, showHidden) },
                    skinRepository.showKeyLabelsFlow,
                    skinRepository.showKeyIconsFlow,
                ) { hidden, showLabels, showIcons -> hidden to (showLabels to showIcons) },
            ) { speech, showIme, imeDraft, visibility ->
                Triple(
                    speech.listening,
                    speech.partialText.ifBlank { speech.error.orEmpty() },
                    showIme to imeDraft,
                ) to visibility
            },
            combine(_externalSkins, externalRuntimeFlow) { skins, runtime -> skins to runtime },
        ) { (screenHeldToast, host), (skinNamedLocale, dirty), (speechIme, visibility), (externalSkins, externalSkin) ->
            val (screen, held, toast) = screenHeldToast
            val (skin, named, locale) = skinNamedLocale
            val (speechListening, speechPartial, ime) = speechIme
            val (hidden, keyVisibility) = visibility
            MetaSlice(
                screen = screen,
                held = held,
                toast = toast,
                host = host,
                speechListening = speechListening,
                speechPartial = speechPartial,
            ) to UiExtras(
                skin = skin,
                named = named,
                locale = locale,
                dirty = dirty,
                showIme = ime.first,
                imeDraft = ime.second,
                hiddenPresets = hidden.first,
                hiddenSkins = hidden.second,
                showHidden = hidden.third,
                showKeyLabels = keyVisibility.first,
                showKeyIcons = keyVisibility.second,
                externalSkins = externalSkins,
                externalSkin = externalSkin,
            )
        },
        settingsSyncClient.status,
    ) { (core, port), metaAndExtras, syncStatus ->
        val meta = metaAndExtras.first
        val extras = metaAndExtras.second
        // currentHost and currentPreset are set here as a side effect of building UiState. The HID
        // and Wi-Fi transports read them later through their provider lambdas, so they lag by at
        // most one uiState emission.
        currentHost = meta.host
        // The active preset falls back to the first preset when activePresetId matches nothing. It
        // is null only when the catalog has no presets, and then heldHint shows the bare modifier
        // name.
        val activePreset = core.catalog.presets.firstOrNull { it.id == core.catalog.activePresetId }
            ?: core.catalog.presets.firstOrNull()
        currentPreset = activePreset
        val held = meta.held
        // 按住修饰键时，列出最多两条组合键提示
        val heldHint = if (held == null) {
            ""
        } else if (activePreset == null) {
            held.name
        } else {
            // Controls are checked in this fixed order and only the first two with a non-blank
            // hint are kept, joined by a middle dot. If KNOB has no hint but SCROLL and DIAL do,
            // those two appear and UP is dropped. If none has a hint, the combo-layer label is
            // shown instead.
            listOf(ControlId.KNOB, ControlId.SCROLL, ControlId.DIAL, ControlId.UP)
                .mapNotNull { id ->
                    val hint = repository.hintFor(activePreset, id, held)
                    if (hint.isBlank()) {
                        null
                    } else {
                        "${held.letterCode()}+${id.letterCode()}: $hint"
                    }
                }
                .take(2)
                .joinToString("  ·  ")
                .ifBlank { "组合层: ${held.letterCode()}" }
        }
        // lastAction and recentActions are read by value, not combined. Changing only those never
        // emits a new UiState; they show up at the next emission from another source.
        UiState(
            catalog = core.catalog,
            activePreset = activePreset,
            layout = core.layout,
            transport = core.transport,
            lastAction = _lastAction.value,
            recentActions = _recentActions.value,
            screen = meta.screen,
            held = held,
            heldHint = heldHint,
            toast = meta.toast,
            host = meta.host,
            skin = extras.skin,
            transportMode = core.mode,
            wifiIp = core.consoleIp,
            wifiPort = port,
            speechListening = meta.speechListening,
            speechPartial = meta.speechPartial,
            showImeVoice = extras.showIme,
            imeVoiceDraft = extras.imeDraft,
            settingsSync = syncStatus,
            namedLayouts = extras.named.items,
            activeNamedLayoutId = extras.named.activeNamedId,
            locale = extras.locale,
            layoutEditDirty = extras.dirty,
            hiddenPresetIds = extras.hiddenPresets,
            hiddenSkinNames = extras.hiddenSkins,
            showHiddenItems = extras.showHidden,
            showKeyLabels = extras.showKeyLabels,
            showKeyIcons = extras.showKeyIcons,
            externalSkins = extras.externalSkins,
            externalSkin = extras.externalSkin,
        )
    }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            UiState(),
        )

    init {
        viewModelScope.launch {
            // The merge is awaited before the catalog is read, so the logged snapshot and the
            // later layout migration see the merged presets.
            repository.ensureMergedBuiltinsPersisted()
            val catalog = repository.catalogFlow.first()
            val ps = catalog.presets.firstOrNull { p -> p.id == "ps-win" }
            val top = ps?.bindings?.firstOrNull { b -> b.controlId == ControlId.TOP }?.action?.label
            DebugAgentLog.log(
                "H-merge",
                "PingerViewModel.kt:init-after-merge",
                "catalog after ensureMerged",
                mapOf(
                    "schema" to catalog.schemaVersion,
                    "presetCount" to catalog.presets.size,
                    "psTop" to top,
                    "active" to catalog.activePresetId,
                ),
                "merge-app",
            )
            val skin = ControllerSkin.fromName(skinRepository.skinIdFlow.first())
            // The migration receives the skin name as resolved by fromName, not the raw stored id.
            layoutRepository.migrateLegacyIfNeeded(skin.name)
        }
        viewModelScope.launch {
            val ip = transportModeRepository.hostIpFlow.first()
            val port = transportModeRepository.hostPortFlow.first()
            consoleIp = ip
            consolePort = port
            // A blank stored IP means neither client is connected at startup.
            if (ip.isNotBlank()) {
                settingsSyncClient.connect()
                // currentMode is whatever uiState last saw, and BLUETOOTH before its first
                // emission. The settings sync client connects whenever an IP is stored, but the
                // Wi-Fi transport connects only when that mode is WIFI.
                if (currentMode == TransportMode.WIFI) {
                    wifiTransport.connect()
                }
            }
        }
    }

    val localeFlow = localeRepository.localeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppLocale.ZH)
    private val _hostPickEpoch = MutableStateFlow(0)
    val hostPickEpoch = _hostPickEpoch.asStateFlow()
    private val _editSheetRequest = MutableStateFlow(0)
    val editSheetRequest = _editSheetRequest.asStateFlow()
    private val _statusSheetRequest = MutableStateFlow(0)
    val statusSheetRequest = _statusSheetRequest.asStateFlow()

}
