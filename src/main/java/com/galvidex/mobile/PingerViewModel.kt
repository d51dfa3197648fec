/*
 * Holds the controller app's state and turns UI gestures into key, mouse and text output for a
 * host computer. It owns the repositories, a Bluetooth HID transport, a Wi-Fi console transport
 * and a settings-sync client, and merges their flows into one `uiState`. Presses go through
 * `buttonDown`/`buttonUp`/`knobDelta`/`knobClick`, which resolve bindings on the active preset and
 * send through whichever transport `currentMode` selects. The volatile fields `currentPreset`,
 * `currentHost`, `currentMode`, `consoleIp` and `consolePort` are refreshed as side effects of the
 * `uiState` combine and by setters, and the transports read them through provider lambdas. Layout
 * editing copies a layout into `_layoutDraft` in `openLayoutEditor`, changes it through
 * `mutateDraft`, and ends in `commitLayoutEdit` or `discardLayoutEdit`.
 */
package com.galvidex.mobile

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.res.Resources
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.hid.AsciiHidTyper
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.DEFAULT_WIFI_PORT
import com.galvidex.mobile.preset.ExternalSfxRecord
import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.HapticRepository
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.HostTargetRepository
import com.galvidex.mobile.preset.InstalledSfxPack
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.LocaleRepository
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.ModifierKey
import com.galvidex.mobile.preset.NamedSkinCatalog
import com.galvidex.mobile.preset.NamedSkinLayout
import com.galvidex.mobile.preset.OnboardingRepository
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.PingerSharePack
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetCatalog
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.PressModeResolver
import com.galvidex.mobile.preset.SfxPackCodec
import com.galvidex.mobile.preset.SfxPackException
import com.galvidex.mobile.preset.SfxRepository
import com.galvidex.mobile.preset.SharePackCodec
import com.galvidex.mobile.preset.SkinPackCodec
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.preset.TrackpadGestureProfile
import com.galvidex.mobile.preset.TrackpadPrefs
import com.galvidex.mobile.preset.TrackpadRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.TransportModeRepository
import com.galvidex.mobile.preset.clickControlId
import com.galvidex.mobile.preset.controlRole
import com.galvidex.mobile.preset.copyAsSkinExtra
import com.galvidex.mobile.preset.isRotaryLike
import com.galvidex.mobile.preset.preferredStockCloneSource
import com.galvidex.mobile.preset.resolveCloneSource
import com.galvidex.mobile.preset.stockCloneCandidates
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.skin.ExternalSkinRuntime
import com.galvidex.mobile.skin.loadRuntime
import com.galvidex.mobile.transport.InputTransport
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.transport.TransportStatus
import com.galvidex.mobile.ui.localizeInjectText
import com.galvidex.mobile.ui.localizeKnownLabel
import com.galvidex.mobile.ui.theme.BrandFrameSpec
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.GamepadLayouts
import com.galvidex.mobile.ui.theme.SkinLayouts
import com.galvidex.mobile.voice.SpeechSession
import com.galvidex.mobile.wifi.SettingsSyncClient
import com.galvidex.mobile.wifi.WifiConsoleTransport
import com.galvidex.mobile.wifi.WifiHostEndpoint
import java.io.InputStream
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything runs in `viewModelScope`, which dispatches on the main thread. The plain mutable
 * fields below (press map, accumulators, flags) are therefore only touched from coroutines and UI
 * callbacks on that thread.
 */
class PingerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Record of one control press, stored in `activePresses` from `buttonDown` until `buttonUp`.
     * The mutable flags record what has already gone to the host, so the release sends exactly the
     * matching key-up. `holdSent` means a key-down is still owed its key-up. `longFired` is set by
     * the long-press job. `tapSent` means the short action already went out. `injectFired` means
     * text was injected on press. `macroId` routes the release to the macro's release steps.
     */
    internal data class ActivePress(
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

    /**
     * Groups the catalog, the displayed layout and the transport details into one value. The
     * nested `combine` calls can then feed the outer `combine` as a single flow; with more than
     * five sources the typed overloads of `combine` run out.
     */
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

    /**
     * Screen-level state picked out of the meta branch of the `uiState` combine: current screen,
     * held modifier, toast text, host target and speech progress.
     */
    private data class MetaSlice(
        val screen: AppScreen,
        val held: ControlId?,
        val toast: String,
        val host: HostTarget,
        val speechListening: Boolean,
        val speechPartial: String,
    )

    /** Transport mode, status and address. */
    private data class ModeSlice(
        val mode: TransportMode,
        val transport: TransportStatus,
        val ip: String,
        val port: Int,
    )

    /** Skin, IME, preset, and locale extras. */
    private data class UiExtras(
        val skin: ControllerSkin,
        val showIme: Boolean,
        val imeDraft: String,
        val named: NamedSkinCatalog,
        val locale: AppLocale,
        val dirty: Boolean,
        val hiddenPresets: Set<String> = emptySet(),
        val hiddenSkins: Set<String> = emptySet(),
        val showHidden: Boolean = false,
        val showKeyLabels: Boolean = true,
        val showKeyIcons: Boolean = false,
        val externalSkins: List<ExternalSkinRecord> = emptyList(),
        val externalSkin: ExternalSkinRuntime? = null,
    )

    /**
     * Each repository and codec is built on the application context, so it stays valid for the
     * whole life of the view model rather than one activity.
     */
    internal val repository = PresetRepository(application)
    internal val layoutRepository = LayoutRepository(application)
    private val hostRepository = HostTargetRepository(application)
    private val skinRepository = SkinRepository(application)
    internal val skinPackCodec = SkinPackCodec(application)
    /**
     * Seeded from the skin-pack catalog as the view model is built, and replaced only after a skin
     * pack is imported or deleted. `persistedLayoutFlow`, `externalRuntimeFlow` and the sound-pack
     * selection all combine this flow, so each refresh makes them recompute.
     */
    private val _externalSkins = MutableStateFlow(skinPackCodec.catalog().items)
    internal val transportModeRepository = TransportModeRepository(application)
    private val onboardingRepository = OnboardingRepository(application)
    private val localeRepository = LocaleRepository(application)
    private val hapticRepository = HapticRepository(application)
    private val trackpadRepository = TrackpadRepository(application)
    private val sfxRepository = SfxRepository(application)
    internal val sfxPackCodec = SfxPackCodec(application)
    val hapticHelper = HapticFeedbackHelper(application)
    val keySoundPlayer = KeySoundPlayer(application)
    /**
     * `SharingStarted.Eagerly` starts collecting at construction. The default given here is the
     * value seen until the repository's first emission; the init block copies it into
     * `hapticHelper`.
     */
    val hapticEnabled = hapticRepository.enabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val hapticIntensity = hapticRepository.intensityFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, HapticIntensity.MEDIUM)
    val trackpadPrefs = trackpadRepository.prefsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, TrackpadPrefs())
    val sfxEnabled = sfxRepository.enabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * Until the stored id arrives, this default is the pack in use. `deleteSfxPack` falls back to
     * the same id.
     */
    val sfxPackId = sfxRepository.packIdFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "builtin.mx-brown")
    val sfxVolume = sfxRepository.volumeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0.7f)
    /**
     * Catalog of installed sound packs. Like `_externalSkins`, it is refreshed by hand after each
     * import or delete.
     */
    private val _externalSfx = MutableStateFlow(sfxPackCodec.catalog().items)
    val externalSfx = _externalSfx.asStateFlow()
    /** 编辑模式下的临时布局（未保存）；null 表示未处于编辑。 */
    internal val _layoutDraft = MutableStateFlow<PhoneLayout?>(null)
    /**
     * Bindings for keys added in the layout editor, keyed by control. Each value pairs an id with
     * the binding; `seedBindingFromSource` fills the first element with the active preset's id,
     * and `commitLayoutEdit` groups on that element. The map is cleared when editing opens or is
     * discarded.
     */
    internal val layoutDraftBindings = mutableMapOf<ControlId, Pair<String, ControlBinding>>()
    /**
     * Snapshot taken when the editor opens. The `uiState` combine reports `layoutDirty` only when
     * both this and the draft are non-null and they differ.
     */
    internal val _layoutEditBaseline = MutableStateFlow<PhoneLayout?>(null)
    /** 提交时短暂保持的草稿布局。 */
    internal val _layoutCommitHold = MutableStateFlow<PhoneLayout?>(null)
    /**
     * These onboarding flags default to values that hide the guide and disable inversion until the
     * stored preferences load.
     */
    val connectGuideSeen = onboardingRepository.connectGuideSeen
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val invertPanelSwipe = onboardingRepository.invertPanelSwipe
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val splashAnimationEnabled = onboardingRepository.splashAnimationEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    @Volatile
    private var currentPreset: Preset? = null
    @Volatile
    internal var currentHost: HostTarget = HostTarget.WINDOWS
    @Volatile
    internal var currentMode: TransportMode = TransportMode.BLUETOOTH
    @Volatile
    internal var consoleIp: String = ""
    @Volatile
    internal var consolePort: Int = DEFAULT_WIFI_PORT
    /**
     * The HID transport gets lambdas rather than values, so every send uses the preset and host
     * current at that moment.
     */
    internal val hidTransport: HidTransport = HidTransport(
        context = application,
        repository = repository,
        presetProvider = { currentPreset },
        hostProvider = { currentHost },
    )
    /**
     * Besides the preset and host, the Wi-Fi transport reads address and port through lambdas. An
     * address changed with `setConsoleHostIp` is therefore used on its next connect without
     * rebuilding the transport.
     */
    internal val wifiTransport = WifiConsoleTransport(
        presetRepository = repository,
        activePresetProvider = { currentPreset },
        hostTargetProvider = { currentHost },
        hostIpProvider = { consoleIp },
        hostPortProvider = { consolePort },
    )
    /**
     * The sync client can push a share pack from the host, which is imported with same-name
     * overwrite. It can also request an export, which is answered from `exportSharePackJson`.
     */
    private val settingsSyncClient: SettingsSyncClient = SettingsSyncClient(
        hostIpProvider = { consoleIp },
        hostPortProvider = { consolePort },
        onApplyPack = { raw ->
            importSharePackFromSync(raw)
        },
        onExportPack = { full ->
            exportSharePackJson(full = full)
        },
    )
    private val speechSession = SpeechSession(application)
    /**
     * `_lastAction` and `_recentActions` are not among the flows combined into `uiState`. Their
     * `.value` is read only when some combined flow emits, so a change shows in `UiState` on the
     * next upstream emission.
     */
    private val _lastAction = MutableStateFlow("")
    private val _recentActions = MutableStateFlow<List<RecentAction>>(emptyList())
    internal val _screen = MutableStateFlow(AppScreen.CONTROLLER)
    /**
     * Modifier control currently held down, or null. While it is set, other presses are sent as
     * combos; `buttonUp` of that modifier clears it.
     */
    private val _heldModifier = MutableStateFlow<ControlId?>(null)
    internal val _toast = MutableStateFlow("")
    private val _showImeVoice = MutableStateFlow(false)
    private val _imeVoiceDraft = MutableStateFlow("")
    private val _hiddenPresetIds = MutableStateFlow<Set<String>>(emptySet())
    private val _hiddenSkinNames = MutableStateFlow<Set<String>>(emptySet())
    private val _showHiddenItems = MutableStateFlow(false)

    /** 캔버스에서 버튼 저장 진행 중 — 다른 버튼 드래그 시작 방지(동시 persist·레이아웃 덮어쓰기). */
    internal var layoutSaveInProgress = false

    /**
     * Captured by `openLayoutEditor`. `commitLayoutEdit` returns early without a skin id, so
     * committing does nothing unless the editor was opened first.
     */
    private var layoutEditNamedId: String? = null
    private var layoutEditSkinId: String? = null

    /**
     * Presses still awaiting their release, one per control. A second `buttonDown` for the same
     * control first closes out the old record.
     */
    internal val activePresses = mutableMapOf<ControlId, ActivePress>()
    /**
     * Set only inside `runMacroSteps`. It makes macros run one at a time and makes `buttonUp`
     * ignore most releases while a macro plays.
     */
    private var macroRunning = false
    /**
     * Set when another control is used while a modifier is held. `buttonUp` of the modifier then
     * skips its own short-press action.
     */
    internal var comboUsedWithHold: Boolean = false
    /**
     * Timestamps used to show the mouse-failure and keyboard-disconnected toasts at most once
     * every 2.5 seconds.
     */
    private var mouseFailToastAt = 0L
    private var lastKeyChannelToastMs = 0L

    /** Wi-Fi 마우스 이동량을 모아 두었다가 한 번에 보내기 위한 누적값과 전송 작업 */
    private var wifiMouseAccDx = 0
    private var wifiMouseAccDy = 0
    /**
     * Pending coalescing job for Wi-Fi mouse moves. Null means no flush is scheduled, so the next
     * move starts a new window.
     */
    private var wifiMouseFlushJob: Job? = null

    /**
     * The first init block reads the stored host once, then starts long-lived collectors. These
     * copy haptic, sound and selection preferences into the helper objects whenever the stored
     * values change.
     */
    init {
        viewModelScope.launch {
            // Only the first stored host is read here. Later changes reach `currentHost` through
            // `setHostTarget` and the `uiState` combine.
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
            // Any change to the chosen sound pack, the skin id or the installed skin list re-emits
            // here. The sounds can follow a skin change as well as an explicit pack choice.
            combine(sfxPackId, skinRepository.skinIdFlow, _externalSkins, ::pairSfxSelection)
                .collect(SfxSelectionCollector(this@PingerViewModel))
        }
        viewModelScope.launch {
            hidTransport.status.collect(TransportStatusCollector(application))
        }
    }


    /** 已持久化的当前皮肤布局（不含编辑草稿）。 */
    internal val persistedLayoutFlow: Flow<PhoneLayout> = combine(
        skinRepository.skinIdFlow,
        layoutRepository.namedCatalogFlow,
        _externalSkins,
    ) { id, namedCatalog, externals -> PersistedLayoutCombiner()(id, namedCatalog, externals) }
        .transformLatest { selectLayoutFlow(this, it, this@PingerViewModel) }
    /** 界面展示用布局：编辑草稿优先，其次为提交保持的草稿，否则为已持久化布局。 */
    private val displayLayoutFlow = combine(
        persistedLayoutFlow,
        _layoutDraft,
        _layoutCommitHold,
    ) { persisted, draft, hold -> draft ?: hold ?: persisted }
    /**
     * Skin shown in the UI, derived from the skin id and the named-skin catalog.
     */
    private val effectiveSkinFlow = combine(
        skinRepository.skinIdFlow,
        layoutRepository.namedCatalogFlow,
        ::effectiveSkinPick,
    )
    /**
     * A skin-pack runtime is loaded only when no named skin is active and the id is not a builtin
     * skin. `_externalSkins` is combined but its value is ignored, so installing or deleting a
     * pack reloads the runtime even if the id stays the same.
     */
    private val externalRuntimeFlow = combine(
        skinRepository.skinIdFlow,
        layoutRepository.namedCatalogFlow,
        _externalSkins,
    ) { id, namedCatalog, _ ->
        when {
            namedCatalog.activeNamedId != null -> null
            ControllerSkin.resolveBuiltin(id) != null -> null
            else -> skinPackCodec.loadRuntime(id)
        }
    }

    /**
     * Built from three branches combined again: core data plus port, meta plus UI extras, and sync
     * status. Besides producing state, the lambdas write `currentMode`, `consoleIp`,
     * `consolePort`, `currentHost` and `currentPreset`. Any upstream emission therefore refreshes
     * the fields the transports read. `Eagerly` keeps this running with no subscribers.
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
                // The stored address and port overwrite the in-memory values on every emission of
                // this branch. A value set directly by `setConsoleHostIp` stays only once the
                // repository emits the same value.
                consoleIp = ip
                consolePort = port
                // Only the status of the transport matching the current mode is exposed. In Wi-Fi
                // mode a connected HID session does not show as connected.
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
                    speech.partial.ifBlank { speech.error.orEmpty() },
                    showIme to imeDraft,
                ) to visibility
            },
            combine(_externalSkins, externalRuntimeFlow) { skins, runtime -> skins to runtime },
        ) { (screenHeldToast, host), (skinNamedLocale, dirty), (speechIme, visibility), (externalSkins, externalSkin) ->
            val (screen, held, toast) = screenHeldToast
            val (skin, named, locale) = skinNamedLocale
            // `speechPartial` carries the partial transcript, or the error text when no partial
            // text has arrived yet.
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
        // The host from the repository wins here. A value set in `setHostTarget` is confirmed once
        // the repository emits it.
        currentHost = meta.host
        val activePreset = core.catalog.presets.firstOrNull { it.id == core.catalog.activePresetId }
            ?: core.catalog.presets.firstOrNull()
        currentPreset = activePreset
        // The combo hint checks the held modifier against four controls in a fixed order and keeps
        // at most two non-blank hints. For example, hints for SCROLL and UP only give two
        // "mod+control: hint" entries joined by " · ". No hints give the "组合层" fallback with the
        // modifier's letter code.
        val held = meta.held
        // 按住修饰键时，列出最多两条组合键提示
        val heldHint = if (held == null) {
            ""
        } else if (activePreset == null) {
            // With no active preset there is nothing to look up, so only the modifier's enum name
            // is shown.
            held.name
        } else {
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
        // Last action and recent actions are read from their current values here, not combined, so
        // they may lag by one emission.
        UiState(
            catalog = core.catalog,
            activePreset = activePreset,
            layout = core.layout,
            transport = core.transport,
            lastActionLabel = _lastAction.value,
            recentActions = _recentActions.value,
            screen = meta.screen,
            heldModifier = held,
            comboLayerHint = heldHint,
            toast = meta.toast,
            hostTarget = meta.host,
            skin = extras.skin,
            transportMode = core.mode,
            consoleHostIp = core.consoleIp,
            consoleHostPort = port,
            speechListening = meta.speechListening,
            speechPartial = meta.speechPartial,
            showImeVoice = extras.showIme,
            imeVoiceDraft = extras.imeDraft,
            settingsSync = syncStatus,
            namedSkins = extras.named.items,
            activeNamedSkinId = extras.named.activeNamedId,
            locale = extras.locale,
            layoutDirty = extras.dirty,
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

    /**
     * The second init block first has the repository persist the merged builtins, so the catalog
     * read next reflects that merge. It then migrates a legacy layout for the stored skin.
     */
    init {
        viewModelScope.launch {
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
                "merge-application",
            )
            // The stored skin id becomes a skin, and its name is handed to the legacy migration.
            val skin = ControllerSkin.fromName(skinRepository.skinIdFlow.first())
            layoutRepository.migrateLegacyIfNeeded(skin.name)
        }
        // Restores the saved console address at startup. Settings sync connects whenever an
        // address is stored, and the key transport connects only if `currentMode` is already WIFI.
        // That field starts as BLUETOOTH and is set by the `uiState` combine.
        viewModelScope.launch {
            val ip = transportModeRepository.hostIpFlow.first()
            val port = transportModeRepository.hostPortFlow.first()
            consoleIp = ip
            consolePort = port
            if (ip.isNotBlank()) {
                settingsSyncClient.connect()
                if (currentMode == TransportMode.WIFI) {
                    wifiTransport.connect()
                }
            }
        }
    }

    /**
     * Locale for the UI, defaulting to ZH until the stored value loads.
     */
    val localeFlow = localeRepository.localeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppLocale.ZH)
    /**
     * Counters rather than flags: a `StateFlow` drops equal values, so bumping a number makes
     * every request or host pick a new emission. This holds even when the same sheet or host is
     * chosen twice.
     */
    private val _hostPickEpoch = MutableStateFlow(0)
    val hostPickEpoch = _hostPickEpoch.asStateFlow()
    private val _editSheetRequest = MutableStateFlow(0)
    val editSheetRequest = _editSheetRequest.asStateFlow()
    private val _statusSheetRequest = MutableStateFlow(0)
    val statusSheetRequest = _statusSheetRequest.asStateFlow()

    fun markConnectGuideSeen() {
        viewModelScope.launch { onboardingRepository.setConnectGuideSeen(true) }
    }

    fun setInvertPanelSwipe(invert: Boolean) {
        viewModelScope.launch { onboardingRepository.setInvertPanelSwipe(invert) }
    }

    fun setSplashAnimationEnabled(enabled: Boolean) {
        viewModelScope.launch { onboardingRepository.setSplashAnimationEnabled(enabled) }
    }

    /**
     * Key, macro and text output goes through this choice. Mouse output uses `mouseTransport`,
     * which may pick Wi-Fi even in Bluetooth mode.
     */
    internal fun getTransport(): InputTransport =
        if (currentMode == TransportMode.WIFI) wifiTransport else hidTransport

    /** The active transport, as the press, macro and host paths name it. */
    @get:JvmName("currentTransport")
    internal val transport: InputTransport get() = getTransport()

    /**
     * Trims the label and ignores it if empty. The key code defaults to the label's last 12
     * characters; label and code are cut to 24 and 16 characters. The new entry is prepended and
     * duplicates of the same label/code pair are dropped. For example, history [A, B, C] plus a
     * new B gives [B, A, C].
     */
    internal fun pushAction(label: String, keyCode: String = "") {
        val text = label.trim()
        if (text.isEmpty()) return
        _lastAction.value = text
        val code = keyCode.ifBlank { text.takeLast(12) }
        val action = RecentAction(text.take(24), code.take(16))
        // Newest first, without duplicate label/key pairs, at most three entries.
        _recentActions.value = (listOf(action) + _recentActions.value)
            .distinctBy { it.label to it.keyCode }
            .take(3)
    }

    /**
     * Refuses a blank or unparsable address with a toast. A normalized form that differs from the
     * stored one is written to the field and persisted before connecting, so sync and key
     * transport dial the same host.
     */
    fun connectWifiCompanions() {
        viewModelScope.launch {
            if (consoleIp.isBlank()) {
                toast(R.string.toast_fill_pc_ip)
                return@launch
            }
            val normalized = WifiHostEndpoint.normalizeHost(consoleIp)
            if (normalized == null) {
                toast(R.string.toast_invalid_pc_ip)
                return@launch
            }
            if (normalized != consoleIp) {
                consoleIp = normalized
                transportModeRepository.setHostIp(normalized)
            }
            settingsSyncClient.connect()
            wifiTransport.connect()
            toast(R.string.toast_connecting_host, normalized, consolePort)
        }
    }

    /**
     * In Bluetooth mode this always returns true, so callers only gate Wi-Fi input on it. In Wi-Fi
     * mode a missing connection shows a toast, starts a reconnect and returns false, and the
     * caller drops that input.
     */
    private fun ensureWifiKeyChannel(): Boolean {
        if (currentMode != TransportMode.WIFI) return true
        if (wifiTransport.status.value.state == TransportConnectionState.CONNECTED) {
            return true
        }
        toast(
            R.string.toast_wifi_key_reconnecting,
            consoleIp.ifBlank { appStr(R.string.toast_ip_missing) },
            consolePort,
        )
        connectWifiCompanions()
        return false
    }

    /**
     * Wi-Fi mode defers to the Wi-Fi check. In Bluetooth mode this returns true even when
     * disconnected, so output is still attempted. The toast, plus a keyboard-channel resync for
     * MAC and IOS hosts, happens at most once per 2.5 s. Two calls 1 s apart give one toast.
     */
    private fun ensureKeyChannel(): Boolean {
        if (currentMode == TransportMode.WIFI) {
            return ensureWifiKeyChannel()
        }
        if (getTransport().status.value.state == TransportConnectionState.CONNECTED) {
            return true
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastKeyChannelToastMs > 2_500) {
            lastKeyChannelToastMs = now
            toast(R.string.keyboard_disconnected)
            if (currentHost == HostTarget.MAC || currentHost == HostTarget.IOS) {
                val transport = getTransport()
                transport.resyncKeyboardChannel()
            }
        }
        return true
    }

    fun openPresetEditor() {
        _screen.value = AppScreen.PRESET_EDITOR
    }

    /**
     * Chooses the layout to edit in this order: the active named layout; the layout stored for the
     * skin id; for a non-builtin id, the pack's own layout; the builtin default for the skin, or
     * CLAY. Baseline and draft start equal, so the editor opens not dirty.
     */
    fun openLayoutEditor() {
        viewModelScope.launch {
            val catalog = layoutRepository.namedCatalogFlow.first()
            val skinId = skinRepository.skinIdFlow.first()
            var active = catalog.items.firstOrNull { it.id == catalog.activeNamedId }
            var layout = active?.layout
                ?: layoutRepository.layoutFlow(skinId).first()
                ?: if (ControllerSkin.resolveBuiltin(skinId) == null) {
                    skinPackCodec.loadLayout(skinId)
                } else {
                    null
                }
                ?: SkinLayouts.of(ControllerSkin.resolveBuiltin(skinId) ?: ControllerSkin.CLAY)
            // The knob-travel migration runs before the baseline is taken. A migrated layout alone
            // therefore never counts as a user change.
            layout = layout.migrateKnobTravelIfNeeded()
            layoutDraftBindings.clear()
            layoutEditNamedId = active?.id
            layoutEditSkinId = skinId
            _layoutEditBaseline.value = layout
            _layoutDraft.value = layout
            _screen.value = AppScreen.LAYOUT_EDITOR
        }
    }

    fun openFullKeyboard() { _screen.value = AppScreen.FULL_KEYBOARD }
    fun openCalcNumpad() { _screen.value = AppScreen.CALC_NUMPAD }
    fun openMoreSettings() { _screen.value = AppScreen.MORE_SETTINGS }

    /**
     * With a live HID session the repair hint is shown instead of reconnecting. Without one, the
     * channels are brought up.
     */
    fun openTrackpad() {
        _screen.value = AppScreen.TRACKPAD
        if (hidTransport.hasLiveHidSession()) {
            _toast.value = getApplication<Application>().getString(R.string.trackpad_repair_hint)
        } else {
            ensureMouseChannelReady()
        }
    }

    fun openPortraitImeTrackpad() {
        _screen.value = AppScreen.PORTRAIT_IME_TRACKPAD
        ensureMouseChannelReady()
    }

    // Brings up Wi-Fi (when a console address is known) and the HID session so pointer input has a channel.
    private fun ensureMouseChannelReady() {
        if (currentMode == TransportMode.WIFI) {
            ensureWifiKeyChannel()
            return
        }
        // The Wi-Fi status is read before the launched connects run, so the toast at the end
        // reflects the state at entry.
        val wifiStatus = wifiTransport.status.value
        viewModelScope.launch {
            if (consoleIp.isNotBlank() &&
                wifiTransport.status.value.state != TransportConnectionState.CONNECTED
            ) {
                wifiTransport.connect()
            }
            // A disconnected or failed HID transport gets a full connect. Any other state only
            // needs the keyboard channel resynced.
            if (!hidTransport.hasLiveHidSession()) {
                when (hidTransport.status.value.state) {
                    TransportConnectionState.DISCONNECTED,
                    TransportConnectionState.ERROR -> hidTransport.connect()
                    else -> hidTransport.resyncKeyboardChannel()
                }
            }
        }
        if (!hidTransport.hasLiveHidSession() && wifiStatus.state != TransportConnectionState.CONNECTED) {
            _toast.value = getApplication<Application>().getString(R.string.trackpad_repair_hint)
        }
    }

    /** Prefers Wi-Fi when it is the active mode or already connected, otherwise Bluetooth HID. */
    private fun mouseTransport(): InputTransport =
        if (currentMode == TransportMode.WIFI) {
            // In Wi-Fi mode pointer input goes to Wi-Fi even when it is not connected; `mouseMove`
            // then tries to reconnect.
            wifiTransport
        } else if (wifiTransport.status.value.state == TransportConnectionState.CONNECTED) {
            wifiTransport
        } else {
            hidTransport
        }

    /**
     * "WiFi" only when Wi-Fi was chosen and is connected. Otherwise "BT" when a HID session is
     * live, else an em dash.
     */
    fun mouseChannelLabel(): String {
        val transport = mouseTransport()
        return if (transport === wifiTransport &&
            wifiTransport.status.value.state == TransportConnectionState.CONNECTED
        ) {
            "WiFi"
        } else if (hidTransport.hasLiveHidSession()) {
            "BT"
        } else {
            "\u2014"
        }
    }

    /**
     * Accepts a bare address or a URI-like string. Bare text without a scheme or "ip=" is used
     * whole as the address with the current port. Otherwise "ip" and "port" query parameters win,
     * the port clamped to 1..65535, so 70000 becomes 65535. Without an ip parameter, the part
     * after "://" up to "?" or "/" is split on ":" if it contains a dot.
     */
    fun applyWifiConnectUri(raw: String) {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return
        var ip = trimmed
        var port = consolePort
        if (trimmed.startsWith("pinger://", ignoreCase = true) ||
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.contains("ip=")
        ) {
            val query = trimmed.substringAfter('?', "")
            val params = query
                .split('&')
                .mapNotNull { part ->
                    val eq = part.indexOf('=')
                    // Parts with no "=" or an empty name before it are skipped, so a stray "&" or
                    // "=x" adds nothing.
                    if (eq <= 0) null else part.substring(0, eq) to part.substring(eq + 1)
                }
                .toMap()
            params["ip"]?.trim()?.takeIf { it.isNotBlank() }?.let { ip = it }
            params["port"]?.toIntOrNull()?.let { port = it.coerceIn(1, 65535) }
            if (params["ip"].isNullOrBlank()) {
                val rest = trimmed.substringAfter("://")
                val hostPort = rest.substringBefore('?').substringBefore('/')
                // Only dotted host parts are taken from the authority, so a scheme followed by a
                // plain word keeps the whole trimmed input as the address.
                if (hostPort.contains('.')) {
                    val h = hostPort.substringBefore(':')
                    val p = hostPort.substringAfter(':', "").toIntOrNull()
                    if (h.isNotBlank()) ip = h
                    p?.let { port = it.coerceIn(1, 65535) }
                }
            }
        }
        viewModelScope.launch {
            connectWifiHost(ip, port)
        }
    }

    /**
     * Releases anything the active transport still holds before returning to the controller, so
     * keys pressed on another screen are not left down.
     */
    fun openController() {
        getTransport().releaseAll()
        _screen.value = AppScreen.CONTROLLER
    }

    /**
     * The helper is updated at once for immediate feedback, then the choice is persisted; the init
     * collector later writes the same value back. OFF also disables haptics entirely.
     */
    fun setHapticIntensity(intensity: HapticIntensity) {
        hapticHelper.intensity = intensity
        hapticHelper.enabled = intensity != HapticIntensity.OFF
        viewModelScope.launch { hapticRepository.setIntensity(intensity) }
    }

    fun testHaptic() {
        hapticHelper.test()
    }

    fun setSfxEnabled(enabled: Boolean) {
        keySoundPlayer.enabled = enabled
        viewModelScope.launch { sfxRepository.setEnabled(enabled) }
    }

    fun setSfxPackId(id: String) {
        viewModelScope.launch {
            sfxRepository.setPackId(id)
        }
    }

    fun setSfxVolume(volume: Float) {
        keySoundPlayer.volume = volume
        viewModelScope.launch {
            sfxRepository.setVolume(volume)
        }
    }

    fun testSfxTap() {
        keySoundPlayer.testTap()
    }

    fun testSfxTick() {
        keySoundPlayer.testTick()
    }

    /**
     * One record per bundled pack id, named from the bundled pack when it can be read.
     */
    fun builtinSfxRecords(): List<ExternalSfxRecord> =
        SfxPackCodec.BUILTIN_IDS.map { id ->
            // Fall back to the id when the bundled pack has no readable name.
            val name = sfxPackCodec.loadBuiltinFromAssets(id)?.name ?: id
            ExternalSfxRecord(id, name, "Pinger", builtin = true)
        }

    /**
     * Bytes are read on the calling thread; a read failure or empty input returns false with a
     * toast. True only means the install was started. Installation runs on the IO dispatcher, and
     * success refreshes the sound catalog and selects the new pack. The error message, or a
     * generic one, goes into the failure toast.
     */
    fun importSfxPack(input: InputStream, knownSize: Long = -1L): Boolean {
        val bytes = try {
            input.readBytes()
        } catch (e: Exception) {
            toast(R.string.toast_sfx_import_read_fail)
            return false
        }
        if (bytes.isEmpty()) {
            toast(R.string.toast_sfx_import_empty)
            return false
        }
        viewModelScope.launch {
            val result: Result<InstalledSfxPack> = runCatching {
                withContext(Dispatchers.IO) { importSfxPackInstall(bytes) }
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                val message = if (error is SfxPackException) error.message else error.message
                toast(R.string.toast_sfx_import_fail, message ?: appStr(R.string.toast_unknown_error))
            } else {
                val pack = result.getOrThrow()
                _externalSfx.value = sfxPackCodec.catalog().items
                sfxRepository.setPackId(pack.record.id)
                toast(R.string.toast_sfx_imported, pack.record.name)
            }
        }
        return true
    }

    fun deleteSfxPack(id: String) {
        viewModelScope.launch {
            // The active id is read before deleting, so removing the pack in use can be detected
            // afterwards.
            val activeId = sfxRepository.packIdFlow.first()
            sfxPackCodec.delete(id)
            _externalSfx.value = sfxPackCodec.catalog().items
            // Switch back to the default built-in pack when the active one was removed.
            if (activeId == id) {
                sfxRepository.setPackId("builtin.mx-brown")
            }
            toast(R.string.toast_sfx_deleted)
        }
    }

    /**
     * Loading runs on the IO dispatcher; the result is handed to the player back on the main
     * thread.
     */
    internal fun reloadActiveSfx(packId: String, skinId: String) {
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) { SfxPackLoader(this@PingerViewModel, skinId, packId).load() }
            keySoundPlayer.setPack(loaded)
        }
    }

    fun setTrackpadSensitivity(value: Float) {
        viewModelScope.launch {
            trackpadRepository.setSensitivity(value)
        }
    }

    fun setTrackpadNaturalScroll(enabled: Boolean) {
        viewModelScope.launch {
            trackpadRepository.setNaturalScroll(enabled)
        }
    }

    fun setTrackpadGestureProfile(profile: TrackpadGestureProfile) {
        viewModelScope.launch {
            trackpadRepository.setGestureProfile(profile)
        }
    }



    /**
     * Clamps each axis separately: ±48 for HID, ±64 for other transports. For example (100, -5)
     * over HID becomes (48, -5). A zero move short-circuits.
     */
    private fun scaleMouseDelta(dx: Int, dy: Int, hid: Boolean): Pair<Int, Int> {
        if (dx == 0 && dy == 0) return 0 to 0
        val max = if (hid) 48 else 64
        return dx.coerceIn(-max, max) to dy.coerceIn(-max, max)
    }

    /**
     * Deltas are clamped for the chosen transport. Over Wi-Fi a missing connection in Wi-Fi mode
     * triggers a reconnect and drops the move. Otherwise a throttled hint is shown and the move is
     * still queued.
     */
    fun mouseMove(dx: Int, dy: Int) {
        val t = mouseTransport()
        val (sx, sy) = scaleMouseDelta(dx, dy, t === hidTransport)
        if (t === wifiTransport) {
            val st = wifiTransport.status.value.state
            if (st != TransportConnectionState.CONNECTED) {
                if (currentMode == TransportMode.WIFI && !ensureWifiKeyChannel()) return
                val now = System.currentTimeMillis()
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
            // Wi-Fi moves are coalesced. The first move schedules a flush 8 ms later, and moves in
            // that window only add to the totals. For example (3,1), (2,0) and (4,-1) within the
            // window go out once as (9,0). Everything runs on the main thread, so the totals need
            // no locking.
            if (wifiMouseFlushJob == null) {
                wifiMouseFlushJob = viewModelScope.launch {
                    delay(8)
                    val ax = wifiMouseAccDx
                    val ay = wifiMouseAccDy
                    wifiMouseAccDx = 0
                    wifiMouseAccDy = 0
                    // The job clears itself before sending, so a move during the send opens a
                    // fresh window instead of being lost.
                    wifiMouseFlushJob = null
                    if (ax != 0 || ay != 0) wifiTransport.sendMouseMove(ax, ay)
                }
            }
        } else {
            t.sendMouseMove(sx, sy)
        }
    }

    /**
     * Wi-Fi in Wi-Fi mode must be connected or the event is dropped. The haptic tick plays only on
     * press, not release.
     */
    fun mouseButton(button: Int, down: Boolean) {
        val t = mouseTransport()
        if (t === wifiTransport && currentMode == TransportMode.WIFI && !ensureWifiKeyChannel()) return
        t.sendMouseButton(button, down)
        if (down) hapticHelper.tickTap()
    }

    fun mouseWheel(delta: Int) {
        val t = mouseTransport()
        if (t === wifiTransport && currentMode == TransportMode.WIFI && !ensureWifiKeyChannel()) return
        t.sendMouseWheel(delta)
    }

    /**
     * Modifier names that are not `ModifierKey` constants are dropped silently. The combo is still
     * sent with the remaining modifiers.
     */
    fun trackpadShortcut(modifiers: List<String>, keys: List<Int>) {
        val mods = modifiers.mapNotNull { runCatching { com.galvidex.mobile.preset.ModifierKey.valueOf(it) }.getOrNull() }
        getTransport().sendKeyCombo(com.galvidex.mobile.preset.KeyAction(mods, keys, "trackpad"))
    }

    fun injectTextDelta(text: String) {
        if (text.isEmpty()) return
        viewModelScope.launch {
            InjectTextDelta(text, this@PingerViewModel).run()
        }
    }

    /** 竖屏 IME 的 ✓/发送：不向 HID 发键。 */
    fun portraitImeSendLocal() {
        _toast.value = getApplication<Application>().getString(R.string.portrait_ime_enter_hint)
    }

    /** 竖屏预设键（Enter / 方向键 / Copy / Paste 等）。 */
    fun portraitHostKey(id: String) {
        // Maps a fixed set of portrait keys to key actions; an unknown id returns without sending
        // or vibrating.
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
        // Ignored while a save is running or when no draft or skin id exists. Only draft bindings
        // whose control is an enabled slot of the draft survive. Of two added keys with bindings,
        // where one was then disabled, only the enabled key's binding is saved. The rest are
        // grouped by the pair's first element.
        if (layoutSaveInProgress) return
        val draft = _layoutDraft.value ?: return
        val skinId = layoutEditSkinId ?: return
        val namedId = layoutEditNamedId
        val enabledControls = draft.slots
            .filter { it.enabled }
            .map { it.controlId }
            .toSet()

        val finalBindings = layoutDraftBindings.filterKeys { it in enabledControls }
        val bindingsBySkin: Map<String, List<ControlBinding>> = finalBindings.values.groupBy(
            keySelector = { it.first },
            valueTransform = { it.second }
        )

        // The flag is raised before launching, so a second commit or a drag started in the
        // meantime sees it and backs off.
        layoutSaveInProgress = true
        viewModelScope.launch {
            commitLayoutEdit(
                draft,
                namedId,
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
        // Dirtiness is measured before clearing, so the discarded toast appears only when the
        // draft really differed from the baseline.
        if (layoutSaveInProgress) return
        val dirty = _layoutDraft.value != null &&
            _layoutEditBaseline.value != null &&
            _layoutDraft.value != _layoutEditBaseline.value
        layoutDraftBindings.clear()
        _layoutDraft.value = null
        _layoutEditBaseline.value = null
        // The commit hold is cleared too, so the displayed layout falls straight back to the
        // persisted one.
        _layoutCommitHold.value = null
        if (dirty) {
            _toast.value = getApplication<Application>().getString(R.string.toast_layout_discarded)
        }
        _screen.value = AppScreen.CONTROLLER
    }

    /**
     * The locale is persisted first, then applied app-wide.
     */
    fun setLocale(locale: AppLocale) {
        viewModelScope.launch {
            localeRepository.setLocale(locale)
            PingerApp.applyLocale(locale)
        }
    }

    /**
     * Sends only the key-down; the caller must pair it with `fullKeyUp` for the same action, or
     * the host keeps the key pressed.
     */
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
        getTransport().sendRawKey(action, down = true)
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
        getTransport().sendRawKey(action, down = false)
    }

    fun releaseAllKeys() {
        getTransport().releaseAll()
    }

    fun clearToast() {
        _toast.value = ""
    }

    /**
     * Formats an app string resource; `toast` routes it into the toast text of `uiState`.
     */
    internal fun appStr(id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    internal fun toast(id: Int, vararg args: Any) {
        _toast.value = appStr(id, *args)
    }

    /** WiFi 模式下连接伴侣通道；否则读取主机目标并连接当前传输。 */
    fun registerHid() {
        // In Wi-Fi mode there is no HID registration, only the Wi-Fi companion connect.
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
            // The HID transport learns the host before `connect`, so the connection is set up for
            // the host just read.
            hidTransport.onHostTargetChanged(host)
            getTransport().connect()
        }
    }

    /**
     * Releases keys on both transports whatever the mode and ends any HID pairing window. Only the
     * active transport is disconnected, and the cleared-host toast shows only in Bluetooth mode.
     */
    fun disconnect() {
        hidTransport.releaseAll()
        wifiTransport.releaseAll()
        hidTransport.endPairingWindow()
        getTransport().disconnect()
        if (currentMode == TransportMode.BLUETOOTH) {
            toast(R.string.toast_hid_cleared)
        }
    }


    fun connectSettingsSync() {
            settingsSyncClient.connect()
    }

    fun disconnectSettingsSync() {
        settingsSyncClient.disconnect()
    }

    /**
     * Hands off to the two-argument `setTransportMode` with this view model, inside
     * `viewModelScope`.
     */
    fun setTransportMode(mode: TransportMode) {
        viewModelScope.launch {
            setTransportMode(mode, this@PingerViewModel)
        }
    }

    /**
     * The field is set synchronously so providers see the new address at once; the value is
     * persisted afterwards. A blank address disconnects both sync and Wi-Fi. A new address does
     * not connect by itself.
     */
    fun setConsoleHostIp(ip: String) {
        val trimmed = ip.trim()
        consoleIp = trimmed
        viewModelScope.launch {
            transportModeRepository.setHostIp(trimmed)
            if (trimmed.isBlank()) {
                settingsSyncClient.disconnect()
                wifiTransport.disconnect()
            }
        }
    }

    fun setConsoleHostPort(port: Int) {
        // The port is normalized by the repository before being stored in memory and on disk.
        val normalized = TransportModeRepository.normalizePort(port)
        consolePort = normalized
        viewModelScope.launch {
            transportModeRepository.setHostPort(normalized)
        }
    }

    fun connectToHost(address: String) {
        // Connecting to a bonded device makes sense only over Bluetooth; other modes get a hint
        // and nothing happens.
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bt_for_device)
            return
        }
            viewModelScope.launch { connectToHostJob(address) }
    }

    /** 从列表中移除一台已配对宿主（永久忘记） */
    fun forgetHost(address: String) {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
            // The result decides which toast shows; the bonded list is refreshed in both cases.
            val ok = getTransport().forgetHost(address)
        toast(if (ok) R.string.toast_forgot_host else R.string.toast_forget_host_fail)
        refreshBondedHosts()
    }

    fun clearHidHosts() {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
            // Clearing HID hosts reuses `disconnect`, which also ends the pairing window.
            disconnect()
    }

    fun refreshBondedHosts() {
            getTransport().refreshBondedHosts()
    }

    fun resyncKeyboardChannel() {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
            getTransport().resyncKeyboardChannel()
        toast(R.string.toast_querying_keyboard)
    }

    /**
     * 进入配对流程（仅蓝牙模式）：
     * 1. 断开当前宿主，准备切换配对
     * 2. 打开 discoverable（120 秒）
     * 3. 成功后调用 onReadyForDiscoverable
     */
    fun switchDeviceForPairing(onReadyForDiscoverable: () -> Unit) {
        if (currentMode != TransportMode.BLUETOOTH) {
            toast(R.string.toast_switch_to_bluetooth)
            return
        }
        viewModelScope.launch {
            toast(R.string.toast_switch_device_disconnecting)
            // Both steps use 120 seconds, the same duration `discoverableIntent` asks the system
            // for. The callback runs only when both pairing and discoverability were started.
            if (!getTransport().beginSwitchHostPairing(120)) {
                toast(R.string.toast_switch_device_fail)
                return@launch
            }
            if (!getTransport().makeDiscoverable(120)) {
                toast(R.string.toast_discoverable_prep_fail)
                return@launch
            }
            toast(R.string.toast_allow_discoverable)
            onReadyForDiscoverable()
        }
    }

    /**
     * 打开 discoverable 后调用 onReady，由调用方拉起 ACTION_REQUEST_DISCOVERABLE。
     */
    fun prepareDiscoverable(onReady: () -> Unit = {}) {
        // Here the result of `makeDiscoverable` is not checked; `onReady` always runs after the
        // attempt.
        viewModelScope.launch {
            getTransport().makeDiscoverable(120)
            DebugAgentLog.log(
                "F",
                "PingerViewModel.kt:prepareDiscoverable",
                "discoverable prep done → launch intent",
                mapOf(
                    "host" to currentHost.name,
                    "status" to getTransport().status.value.state.name,
                    "diag" to getTransport().status.value.diagCode,
                    "registered" to (hidTransport is HidTransport),
                ),
            )
            onReady()
        }
    }

    /**
     * 系统「可被发现」对话框返回后校验；宿主搜索未就绪时每 500ms 检查一次，最多 24 次。
     */
    fun onDiscoverableResult() {
        // Only the HID transport can be discoverable, so in Wi-Fi mode this returns at once. It
        // also stops when the post-dialog check fails.
        val hid = getTransport() as? HidTransport ?: return
        if (!hid.verifyDiscoverableAfterDialog()) return
        if (hid.isHostSearchReady()) {
            DebugAgentLog.log(
                "J",
                "PingerViewModel.kt:onDiscoverableResult",
                "hostSearchReady immediate",
                mapOf("host" to currentHost.name),
            )
            toast(R.string.toast_discoverable_search_now)
            return
        }
        toast(R.string.toast_discoverable_wait_hid)
        viewModelScope.launch {
            // Polls up to 24 times at 500 ms, about 12 s, before the timeout toast. `tick` is
            // zero-based, so a hit on the third poll logs 2.
            val deadline = 24
            repeat(deadline) { tick ->
                delay(500)
                if (hid.isHostSearchReady()) {
                    DebugAgentLog.log(
                        "J",
                        "PingerViewModel.kt:onDiscoverableResult",
                        "hostSearchReady after wait",
                        mapOf("host" to currentHost.name, "ticks" to tick),
                    )
                    toast(R.string.toast_discoverable_search_now)
                    return@launch
                }
            }
            DebugAgentLog.log(
                "J",
                "PingerViewModel.kt:onDiscoverableResult",
                "hostSearchReady timeout",
                mapOf(
                    "host" to currentHost.name,
                    "registeredHint" to getTransport().status.value.state.name,
                ),
            )
            toast(R.string.toast_discoverable_hid_timeout)
        }
    }

    /**
     * Asks the system to make the adapter discoverable for 120 seconds, matching
     * `makeDiscoverable(120)`.
     */
    fun discoverableIntent(): Intent =
        Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(
            BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
            120,
        )

    fun bluetoothSettingsIntent(): Intent =
        Intent(Settings.ACTION_BLUETOOTH_SETTINGS)


    /**
     * Switch the active preset by id. Selecting the DualSense gamepad preset
     * backs up the current layout and seeds the DualSense layout; switching away
     * from it restores the backed-up layout.
     *
     * @param id  the preset ID to activate.
     */
    fun selectPreset(id: String) {
        // State is read before anything changes: whether DualSense was active and the persisted
        // layout. Entering DualSense backs up the layout only when neither the preset nor the
        // layout is already DualSense, so the backup never holds the gamepad layout.
        viewModelScope.launch {
            val ps5Id = BuiltinPresets.dualSenseGamepad().id
            val wasInDualsense = repository.catalogFlow.first().activePresetId == ps5Id
            val currentLayout = persistedLayoutFlow.first()
            val skinId = skinRepository.skinIdFlow.first()

            // If the caller asks for the PS5 preset, treat it the same as enter gamepad.
            if (id == ps5Id) {
                if (!wasInDualsense && currentLayout.name != "layout-DUALSENSE") {
                    backupLayoutBeforeGamepad(currentLayout)
                }
                repository.setActivePreset(id)
                // The named skin is cleared so the layout saved under the skin id, now the
                // DualSense layout, is the one displayed.
                layoutRepository.clearActiveNamed()
                layoutRepository.save(skinId, GamepadLayouts.dualSense())
                _toast.value = getApplication<Application>().getString(R.string.preset_ps5)
            } else {
                // Leaving DualSense for any other preset restores the backed-up layout after the
                // preset switch.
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
        // Either signal, the DualSense preset or the DualSense layout name, counts as being in
        // gamepad mode. A stray DualSense layout under another preset is also undone.
        viewModelScope.launch {
            val ps5Id = BuiltinPresets.dualSenseGamepad().id
            val catalog = repository.catalogFlow.first()
            val inPs5 = catalog.activePresetId == ps5Id
            val layoutIsDualSense = persistedLayoutFlow.first().name ==
                "layout-DUALSENSE"
            if (inPs5 || layoutIsDualSense) {
                // Leaving gamepad mode: revert to the Photoshop preset if the gamepad preset was active.
                if (inPs5) repository.setActivePreset(BuiltinPresets.photoshopWindows().id)
                restoreLayoutAfterGamepad()
                _toast.value = getApplication<Application>()
                    .getString(R.string.toast_leave_ps5)
            } else {
                // Entering gamepad mode.
                val currentLayout = persistedLayoutFlow.first()
                val skinId = skinRepository.skinIdFlow.first()
                // The backup is skipped when the current layout already is the DualSense one.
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
        // The backup is saved under the skin id read now, so callers that change the skin must
        // restore before changing it.
        val skinId = skinRepository.skinIdFlow.first()
        val backup = layoutRepository.loadBackup()
        // A backup named as the DualSense layout is rejected, and the skin's default layout is
        // used instead.
        if (backup != null && backup.name != "layout-DUALSENSE") {
            layoutRepository.save(skinId, backup)
        } else {
            val skinLayout = SkinLayouts.of(
                ControllerSkin.fromName(skinId)
            )
            layoutRepository.save(skinId, skinLayout)
        }
    }


/**
 * Persists the host, sets the field and bumps the pick epoch so observers react even to the same
 * host. The HID transport is told before any pairing. In Bluetooth mode with a callback, pairing
 * and then discoverability are started, and the callback runs only if both succeed. Otherwise only
 * a confirmation toast shows.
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
            _hostPickEpoch.value += 1
            (hidTransport as? com.galvidex.mobile.hid.HidTransport)?.onHostTargetChanged(target)
            // 蓝牙：切换主机时需要进入新主机的可发现（配对）窗口，并明确提示
            if (currentMode == TransportMode.BLUETOOTH && onNeedDiscoverable != null) {
                toast(R.string.toast_host_switching, target.displayName)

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

    /**
     * Leaving DualSense first restores a preset (the vibe preset for VIBE, otherwise the Photoshop
     * one) and the backed-up layout. This happens before `setSkinId`, so the restored layout lands
     * under the skin being left. Then the named skin is cleared and the new skin id stored.
     */
    fun setSkin(skin: ControllerSkin) {
        viewModelScope.launch {
            val before = System.currentTimeMillis()
            val dualSensePresetId = BuiltinPresets.dualSenseGamepad().id
            val catalog = repository.catalogFlow.first()
            val switchingFromDualSense = catalog.activePresetId == dualSensePresetId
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
            // VIBE gets its matching preset here only when it was not already set by the DualSense
            // branch above.
            if (skin == ControllerSkin.VIBE && !switchingFromDualSense) {
                repository.setActivePreset(BuiltinPresets.vibeCodingWindows().id)
            }
            _toast.value = skin.title(getApplication<Application>().resources)
        }
    }

    fun setNamedSkin(id: String) {
        viewModelScope.launch {
            // An unknown id does nothing. Otherwise the named layout becomes active and its base
            // skin becomes the skin id, so the skin and the layout match.
            val layout = layoutRepository.namedItems().firstOrNull { it.id == id } ?: return@launch
            layoutRepository.setActiveNamedId(layout.id)
            skinRepository.setSkinId(layout.baseSkin)
            _toast.value = layout.name
        }
    }

    fun setExternalSkin(id: String) {
        viewModelScope.launch {
            // The record is looked up in the codec's fresh catalog, not in `_externalSkins`; an
            // unknown id gives the not-found toast.
            val record = skinPackCodec.catalog().items.firstOrNull { it.id == id }
                ?: run {
                    toast(R.string.toast_skin_not_found)
                    return@launch
                }
            layoutRepository.clearActiveNamed()
            skinRepository.setSkinId(record.id)
            // The pack's own layout is copied in only when nothing is stored under this id, so
            // user edits to a pack layout survive reselecting it.
            if (layoutRepository.load(record.id) == null) {
                skinPackCodec.loadLayout(record.id)?.let { layoutRepository.save(record.id, it) }
            }
            // A packaged preset is merged by name under a non-blank id and a sanitized name,
            // without making it active.
            val packagedPreset = skinPackCodec.loadOptionalPreset(record.id)
            if (packagedPreset != null) {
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

    fun deleteExternalSkin(id: String) {
        viewModelScope.launch {
            // The active skin is read before deleting. If it was the removed pack, the skin falls
            // back to CLAY and the named selection is cleared.
            val activeSkinId = skinRepository.skinIdFlow.first()
            skinPackCodec.delete(id)
            _externalSkins.value = skinPackCodec.catalog().items
            // Fall back to the built-in skin when the active one was removed.
            if (activeSkinId == id) {
                skinRepository.setSkinId("CLAY")
                layoutRepository.clearActiveNamed()
            }
            toast(R.string.toast_skin_deleted_ok)
        }
    }

    /**
     * Same shape as `importSfxPack`: false only for read failure or empty input. The install runs
     * on the IO dispatcher, and success saves the pack's layout under its id, overwriting any
     * stored one, then selects the skin.
     */
    fun importSkinPack(input: InputStream, knownSize: Long = -1L): Boolean {
        val bytes = try {
            input.readBytes()
        } catch (e: Exception) {
            toast(R.string.toast_skin_import_read_fail)
            return false
        }
        if (bytes.isEmpty()) {
            toast(R.string.toast_skin_import_empty)
            return false
        }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { importSkinPackInstall(bytes) }
            }
            val pack = result.getOrElse { error ->
                toast(
                    R.string.toast_skin_import_fail,
                    error.message ?: appStr(R.string.toast_unknown_error)
                )
                return@launch
            }
            _externalSkins.value = skinPackCodec.catalog().items
            layoutRepository.clearActiveNamed()
            layoutRepository.save(pack.record.id, pack.layout)
            skinRepository.setSkinId(pack.record.id)
            // A pack may ship its own preset; merge it in under a usable id and name.
            val preset = skinPackCodec.loadOptionalPreset(pack.record.id)
            if (preset != null) {
                repository.importPresetMergingByName(
                    preset.copy(
                        id = preset.id.ifBlank { "skin-" + pack.record.id },
                        name = PresetNames.sanitizeOrDefault(preset.name, pack.record.name)
                    ),
                    false
                )
            }
            toast(R.string.toast_skin_imported, pack.record.name)
        }
        return true
    }

    /**
     * Held only in memory, not persisted.
     */
    fun setShowHiddenItems(show: Boolean) {
        _showHiddenItems.value = show
    }

    fun setShowKeyLabels(show: Boolean) {
        viewModelScope.launch {
            skinRepository.setShowKeyLabels(show)
        }
    }

    fun setShowKeyIcons(show: Boolean) {
        viewModelScope.launch {
            skinRepository.setShowKeyIcons(show)
        }
    }

    fun requestOpenEditSheet() {
        _editSheetRequest.value = _editSheetRequest.value + 1
    }

    fun requestOpenStatusSheet() {
        _statusSheetRequest.value = _statusSheetRequest.value + 1
    }

    /**
     * A null copy does nothing; otherwise the copy becomes the active preset.
     */
    fun duplicatePreset(id: String) {
        viewModelScope.launch {
            val preset = repository.duplicatePreset(id) ?: return@launch
            repository.setActivePreset(preset.id)
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_copied, preset.name)
        }
    }

    fun createPreset() {
        viewModelScope.launch {
            val preset = repository.createPreset()
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_created, preset.name)
        }
    }

    fun renamePreset(id: String, newName: String) {
        viewModelScope.launch {
            if (!repository.renamePreset(id, newName)) {
                _toast.value = getApplication<Application>().getString(R.string.toast_preset_rename_fail)
                return@launch
            }
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_renamed)
        }
    }

    fun saveActivePresetName(newName: String) {
        // The preset id is captured before launching, so a preset switch during the rename does
        // not redirect it.
        val id = currentPreset?.id ?: return
        viewModelScope.launch {
            if (!repository.renamePreset(id, newName)) {
                _toast.value = getApplication<Application>().getString(R.string.toast_preset_rename_fail)
                return@launch
            }
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_saved)
        }
    }

    fun deleteUserPreset(id: String) {
        viewModelScope.launch {
            // A false result is reported as an attempt to delete a builtin preset.
            if (!repository.deletePreset(id)) {
                _toast.value = getApplication<Application>().getString(R.string.toast_builtin_cannot_delete)
                return@launch
            }
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_deleted)
        }
    }

    fun setBuiltinPresetHidden(id: String, hidden: Boolean) {
        viewModelScope.launch {
            repository.setPresetHidden(id, hidden)
        }
    }
    fun duplicateNamedSkin(id: String) {
        viewModelScope.launch {
            val copy = layoutRepository.duplicateNamed(id) ?: return@launch
            _toast.value = getApplication<Application>().getString(R.string.toast_skin_copied, copy.name)
        }
    }

    /**
     * Picks the first free name: "X 副本", then "X 副本2", "X 副本3" and so on, where X is the skin
     * title. The stored layout for the skin, or its default, is copied under a time-based id, and
     * the copy is saved without activating it.
     */
    fun copyBuiltinSkin(skin: ControllerSkin) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val baseName = skin.title(app.resources)
            var candidate = "$baseName 副本"
            var n = 2
            // Pick the first copy name not yet taken by a named skin
            while (layoutRepository.findNamedByName(candidate) != null) { candidate = "$baseName 副本${n++}" }
            val layout = layoutRepository.load(skin.name) ?: SkinLayouts.of(skin)
            val copy = NamedSkinLayout(
                id = "named-${System.currentTimeMillis()}",
                name = candidate,
                baseSkin = skin.name,
                layout = layout.copy(updatedAt = System.currentTimeMillis().toString()),
            )
            layoutRepository.upsertNamed(copy, false)
            _toast.value = app.getString(R.string.toast_skin_copied, candidate)
        }
    }

    fun deleteNamedSkin(id: String) {
        viewModelScope.launch {
            if (!layoutRepository.deleteNamed(id)) return@launch
            _toast.value = getApplication<Application>().getString(R.string.toast_skin_deleted)
        }
    }


    // --- Skins ---

    /** Hide or show a builtin skin; hiding the skin in use switches to the first builtin still visible. */
    fun setBuiltinSkinHidden(skin: ControllerSkin, hidden: Boolean) {
        // The hidden set is extended by hand with this skin because the repository flow may not
        // yet reflect the write. The replacement is the first builtin not hidden, or CLAY when all
        // are hidden. It applies only when this builtin is in use with no named skin active.
        viewModelScope.launch {
            skinRepository.setSkinHidden(skin.name, hidden)
            if (hidden && uiState.value.activeNamedSkinId == null && uiState.value.skin == skin) {
                val hiddenNames = _hiddenSkinNames.value + skin.name
                val next = ControllerSkin.entries.firstOrNull { it.name !in hiddenNames } ?: ControllerSkin.CLAY
                setSkin(next)
            }
        }
    }

    // --- Binding / macro editing ---

    /** Update the actions bound to a control on the active preset. */
    fun updateBinding(
        controlId: ControlId,
        action: KeyAction?,
        actionNegative: KeyAction?,
        actionClick: KeyAction? = null,
    ) {
        // Each editing entry point snapshots `currentPreset` before launching and returns if none
        // is active, so an edit always targets the preset active at the call.
        val preset = currentPreset ?: return
        viewModelScope.launch {
            updateBindingPreset(preset, action, controlId, actionNegative, actionClick)
        }
    }

    /** Assign a macro to a control on the active preset. */
    fun assignMacro(controlId: ControlId, macroId: String?) {
        val preset = currentPreset ?: return
        viewModelScope.launch { assignMacroBinding(preset, controlId, macroId) }
    }

    /** Add or replace a macro in the active preset. */
    fun upsertMacro(macro: MacroDef) {
        val preset = currentPreset ?: return
        viewModelScope.launch { upsertMacroPreset(preset, macro) }
    }

    /** Remove a macro by id from the active preset. */
    fun deleteMacro(macroId: String) {
        val preset = currentPreset ?: return
        viewModelScope.launch { deleteMacro(preset, macroId) }
    }

    fun renameBindingLabel(controlId: ControlId, label: String, negative: Boolean) {
        val preset = currentPreset ?: return
        // When a control has several bindings the last one is used, matching the `lastOrNull`
        // lookups in `seedBindingFromSource`. A control with none starts from an empty binding.
        val binding = preset.bindings.findLast { it.controlId == controlId } ?: ControlBinding(controlId = controlId)
        viewModelScope.launch {
            BindingLabelRename(binding, label, preset, this@PingerViewModel, controlId, negative).run()
        }
    }

    /** Restore the active preset from the shipped builtins (discard user edits to it). */
    fun resetActivePresetToBuiltin() {
        val preset = currentPreset ?: return
        // Only presets whose id matches a shipped builtin can be reset; the builtin then replaces
        // the stored copy.
        val builtin = BuiltinPresets.all().firstOrNull { it.id == preset.id } ?: return
        viewModelScope.launch { repository.upsertPreset(builtin) }
    }

    // --- Modifier combos ---

    fun upsertCombo(modifier: ControlId, controlId: ControlId, action: KeyAction, actionNegative: KeyAction?) {
        val preset = currentPreset ?: return
        viewModelScope.launch {
            upsertComboPreset(preset, modifier, controlId, action, actionNegative)
        }
    }

    fun removeCombo(modifier: ControlId, controlId: ControlId) {
        val preset = currentPreset ?: return
        viewModelScope.launch {
            // Removes every combo for this modifier/control pair; an absent pair leaves the preset
            // unchanged but still writes it.
            repository.upsertPreset(
                preset.copy(combos = preset.combos.filterNot { it.modifier == modifier && it.controlId == controlId }),
            )
        }
    }

    // --- Layout editor ---

    /** Apply [transform] to the draft and mark it modified; an absent draft is a no-op. */
    private fun mutateDraft(transform: (PhoneLayout) -> PhoneLayout) {
        // No draft means no change. A transform that returns an equal layout leaves the draft and
        // its `userEdited` flag alone; any real change marks the draft as user-edited.
        val current = _layoutDraft.value ?: return
        val next = transform(current)
        if (next != current) _layoutDraft.value = next.copy(userEdited = true)
    }

    /** Move one slot's top-left corner in the draft. */
    fun moveLayoutSlot(controlId: ControlId, l: Float, t: Float) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) slot.copy(l = l, t = t) else slot
            },
        )
    }

    /**
     * Set a slot's position, size, rotation and scale; null keeps the current value.
     * Width is clamped to 3..60, height to 4..70 and scale to 0.4..2.5.
     */
    fun updateLayoutSlotTransform(
        controlId: ControlId,
        l: Float? = null,
        t: Float? = null,
        w: Float? = null,
        h: Float? = null,
        rotationDeg: Float? = null,
        scale: Float? = null,
    ) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) {
                    // A null argument keeps the slot's value; size and scale are clamped, position
                    // and rotation are not.
                    slot.copy(
                        l = l ?: slot.l,
                        t = t ?: slot.t,
                        w = (w ?: slot.w).coerceIn(3f, 60f),
                        h = (h ?: slot.h).coerceIn(4f, 70f),
                        rotationDeg = rotationDeg ?: slot.rotationDeg,
                        scale = (scale ?: slot.scale).coerceIn(0.4f, 2.5f),
                    )
                } else slot
            },
        )
    }

    /**
     * Per-knob tuning: null keeps the current value; [degreesPerTick] is clamped to 2..30.
     */
    fun updateLayoutSlotKnobSettings(
        controlId: ControlId,
        travel: KnobTravel? = null,
        degreesPerTick: Float? = null,
    ) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) {
                    // Travel is kept when null. The degrees-per-tick value, given or existing, is
                    // clamped to 2..30.
                    slot.copy(
                        knobTravel = travel ?: slot.knobTravel,
                        knobDegreesPerTick = (degreesPerTick ?: slot.knobDegreesPerTick).coerceIn(2f, 30f),
                    )
                } else slot
            },
        )
    }

    /**
     * Replaces the slot's haptic setting; other controls are untouched.
     */
    fun updateLayoutSlotHaptic(controlId: ControlId, haptic: SlotHaptic) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) slot.copy(haptic = haptic) else slot
            },
        )
    }

    /** Set the per-slot symbol id; null clears it. */
    fun updateLayoutSlotSymbol(controlId: ControlId, symbolId: String?) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) slot.copy(skinSymbolId = symbolId) else slot
            },
        )
    }


    /**
     * Applies gesture deltas. Position is offset and clamped to the layout percentage bounds,
     * scale is multiplied by `zoom` then clamped to 0.4..2.5, and rotation accumulates without
     * bounds. For example, scale 2.0 with zoom 1.5 gives 3.0, which clamps to 2.5.
     */
    fun nudgeLayoutSlot(
        controlId: ControlId,
        dl: Float,
        dt: Float,
        zoom: Float,
        dRotationDeg: Float
    ) {
        mutateDraft { layout ->
            layout.copy(
                slots = layout.slots.map { slot ->
                    if (slot.controlId != controlId) return@map slot
                    slot.copy(
                        l = (slot.l + dl).coerceIn(BrandFrameSpec.LayoutPctMin, BrandFrameSpec.LayoutPctMax),
                        t = (slot.t + dt).coerceIn(BrandFrameSpec.LayoutPctMin, BrandFrameSpec.LayoutPctMax),
                        scale = (slot.scale * zoom).coerceIn(0.4f, 2.5f),
                        rotationDeg = slot.rotationDeg + dRotationDeg
                    )
                }
            )
        }
    }

    /**
     * 调换当前层叠列表中相邻槽位的 [LayoutSlot.zIndex]；已在最上/最下时移到最顶/最底。
     * @param delta +1 上移（数值变大、更迭在上层），-1 下移。
     */
    fun nudgeLayoutSlotLayer(controlId: ControlId, delta: Int) {
        // Works on enabled slots ordered by zIndex, with ties broken by control name, so the order
        // is deterministic.
        mutateDraft { layout ->
            fun List<LayoutSlot>.enabledBack() =
                filter { it.enabled }.sortedWith(
                    compareBy<LayoutSlot> { it.zIndex }.thenBy { it.controlId.name }
                )

            val order = layout.slots.enabledBack()
            val i = order.indexOfFirst { it.controlId == controlId }
            // A disabled or absent slot is returned unchanged, which `mutateDraft` treats as no
            // edit.
            if (i < 0) return@mutateDraft layout
            val target = (i + delta).coerceIn(0, order.lastIndex)
            // Already at the end of the order: the slot moves one past the extreme instead, max+1
            // capped at 100 going up or min-1 floored at 0 going down. The top slot at z 5 with
            // delta +1 goes to z 6. A zero delta changes nothing.
            if (target == i) {
                val maxZ = order.maxOfOrNull { it.zIndex } ?: 0
                val minZ = order.minOfOrNull { it.zIndex } ?: 0
                val newZ = if (delta > 0) {
                    (maxZ + 1).coerceIn(0, 100)
                } else if (delta < 0) {
                    (minZ - 1).coerceAtLeast(0)
                } else {
                    return@mutateDraft layout
                }
                return@mutateDraft layout.copy(
                    slots = layout.slots.map { s ->
                        if (s.controlId == controlId) s.copy(zIndex = newZ) else s
                    }
                )
            }
            val a = order[i]
            val b = order[target]
            val za = a.zIndex
            val zb = b.zIndex
            // Distinct z values swap; slots at z 3 and 7 become 7 and 3. Equal values are split by
            // raising the slot that should end on top: with both at 4, moving up gives the moved
            // slot 5. Moving down gives the neighbour 5.
            val (newA, newB) = if (za != zb) {
                zb to za
            } else if (delta > 0) {
                (za + 1) to za
            } else {
                za to (zb + 1)
            }
            layout.copy(
                slots = layout.slots.map { s ->
                    when (s.controlId) {
                        a.controlId -> s.copy(zIndex = newA.coerceIn(0, 100))
                        b.controlId -> s.copy(zIndex = newB.coerceIn(0, 100))
                        else -> s
                    }
                }
            )
        }
    }

    /**
     * Only the slot is removed. A draft binding left in `layoutDraftBindings` for it is dropped at
     * commit, which keeps only bindings of enabled slots present in the draft.
     */
    fun removeLayoutSlot(controlId: ControlId) {
        val before = _layoutDraft.value?.slots
            ?.filter { it.controlId in ControlId.EXTRA_SLOTS }
            ?.joinToString(",") { it.controlId.name }
            .orEmpty()
        DebugAgentLog.log(
            "H2",
            "PingerViewModel.removeLayoutSlot",
            "remove-slot",
            mapOf(
                "controlId" to controlId.name,
                "isExtra" to (controlId in ControlId.EXTRA_SLOTS),
                "draftExtras" to before
            )
        )
        mutateDraft { it.copy(slots = it.slots.filter { slot -> slot.controlId != controlId }) }
    }

    /** 新增一个扩展键：复制可复制的库存键；模板已是副本则克隆其参照键。 */
    fun addLayoutKey(template: LayoutSlot? = null) {
        // The new key takes the first extra-slot id not yet used in the draft; with none left a
        // toast says the extras are full.
        val draft = _layoutDraft.value ?: return
        val used = draft.slots.map { it.controlId }.toSet()
        val extraId = ControlId.EXTRA_SLOTS.firstOrNull { it !in used } ?: run {
            _toast.value = getApplication<Application>().getString(R.string.toast_extra_keys_full)
            return
        }
        val state = uiState.value
        val currentSkinId = state.skin
        val externalSkin = state.externalSkin
        // Clone sources come from the skin's default slots: a skin pack's default layout if one is
        // loaded, otherwise the builtin skin's default layout.
        val skinSlots = externalSkin?.defaultLayout?.slots ?: SkinLayouts.of(currentSkinId).slots
        // 皮肤布局没有可复制的库存键时改用草稿中的槽位
        val layoutSlots = if (stockCloneCandidates(skinSlots).isEmpty()) draft.slots else skinSlots
        val candidates = stockCloneCandidates(layoutSlots)
        // 源键：无模板取首选库存键；库存键复制自身；克隆键沿用 cloneOf；否则按模板反推
        val sourceId = when {
            template == null -> preferredStockCloneSource(layoutSlots)   // 无模板 → 首选库存键
            template.controlId !in ControlId.EXTRA_SLOTS -> template.controlId   // 库存键 → 复制成自己
            template.cloneOf != null -> template.cloneOf                  // 克隆来的 → 继承其参照
            else -> resolveCloneSource(template, layoutSlots)                      // 其他扩展键 → 反推源键
        } ?: preferredStockCloneSource(layoutSlots) ?: run {
            _toast.value = getApplication<Application>().getString(R.string.toast_clone_no_stock)
            return
        }
        // 复制原样：优先取皮肤布局中的候选槽，缺则取草稿中的有效槽，再缺则取模板本身。
        val stockSlot = candidates.firstOrNull { it.controlId == sourceId }
            ?: draft.slots.firstOrNull { it.controlId == sourceId && it.enabled && it.w > 0f && it.h > 0f }
            ?: template?.takeIf { it.controlId == sourceId }
        stockSlot ?: run {
            _toast.value = getApplication<Application>().getString(R.string.toast_clone_no_stock)
            return
        }
        // The copy is placed using the extra id and its position in `EXTRA_SLOTS`.
        val newSlot = stockSlot.copyAsSkinExtra(
            source = stockSlot,
            extraId = extraId,
            index = ControlId.EXTRA_SLOTS.indexOf(extraId)
        )
        val sourceHasRectOnDraft = draft.slots.any { it.controlId == sourceId && it.enabled && it.w > 0f }
        DebugAgentLog.log(
            "S1",
            "PingerViewModel.addLayoutKey",
            "add-key",
            mapOf(
                "extraId" to extraId.name,
                "sourceId" to sourceId.name,
                "template" to (template?.controlId?.name ?: "null"),
                "l" to newSlot.l,
                "t" to newSlot.t,
                "w" to newSlot.w,
                "h" to newSlot.h,
                "z" to newSlot.zIndex,
                "role" to newSlot.controlRole().name,
                "stockHasSource" to sourceHasRectOnDraft
            )
        )
        _layoutDraft.value = draft.copy(
            slots = draft.slots + newSlot,
            userEdited = true
        )
        // Any leftover binding for this extra id is dropped first, so seeding starts fresh for the
        // reused id.
        layoutDraftBindings.remove(extraId)
        seedBindingFromSource(extraId, sourceId, newSlot)
        _toast.value = getApplication<Application>().getString(R.string.toast_key_added, extraId.letterCode())
    }

    /**
     * 以源键在当前预设中的绑定为模板，为新增扩展键写入草稿绑定。
     */
    private fun seedBindingFromSource(extraId: ControlId, sourceId: ControlId?, newSlot: LayoutSlot) {
        // 非轮扭槽位且无源参照：无需种子
        if (!newSlot.isRotaryLike() && sourceId == null) return
        // Seeding needs the active preset. A preset that already binds this extra id keeps its
        // binding and no draft binding is added.
        val preset = currentPreset ?: return
        val bindings = preset.bindings
        if (bindings.any { it.controlId == extraId }) return
        val sourceBinding = sourceId?.let { id -> bindings.lastOrNull { it.controlId == id } }
        // For a knob-type source, the bound action of its matching button control becomes the new
        // key's click action: KNOB to KNOB_BUTTON, SCROLL to SCROLL_BUTTON, DIAL to DIAL_BUTTON.
        val sourceKnobButton = sourceId?.let {
            when (it) {
                ControlId.KNOB -> ControlId.KNOB_BUTTON
                ControlId.SCROLL -> ControlId.SCROLL_BUTTON
                ControlId.DIAL -> ControlId.DIAL_BUTTON
                else -> null
            }
        }?.let { btn -> bindings.lastOrNull { it.controlId == btn }?.action }

        // 正向 = 源 action，反向 = 源 actionNegative；轮扭槽位缺省时沿用 action
        val rotaryPositive = sourceBinding?.action
        // The negative direction falls back to the positive action only for rotary-like slots. A
        // cloned knob with only a positive action turns both ways into that action; a plain button
        // gets no negative action.
        val rotaryNegative = sourceBinding?.actionNegative ?: (sourceBinding?.action)?.takeIf { newSlot.isRotaryLike() }
        // Missing source values default to AUTO press mode and a 420 ms long-press threshold, the
        // same default `buttonDown` uses.
        val resolvedBinding = ControlBinding(
            controlId = extraId,
            action = rotaryPositive,
            actionNegative = rotaryNegative,
            actionClick = sourceKnobButton,
            pressMode = sourceBinding?.pressMode ?: PressMode.AUTO,
            longPressAction = sourceBinding?.longPressAction,
            longPressMs = sourceBinding?.longPressMs ?: 420
        )
        layoutDraftBindings[extraId] = preset.id to resolvedBinding
    }


    /**
     * Resets the draft to a default and saves it without leaving the editor. DualSense as active
     * preset gives the DualSense layout. A loaded skin-pack default comes next, then the builtin
     * layout of the named layout's base skin or of the edited skin id. Extra slots are always
     * stripped, so their bindings are also dropped at commit.
     */
    fun resetLayout() {
        if (layoutSaveInProgress || _layoutDraft.value == null) return
        viewModelScope.launch {
            // Commits the reset draft without leaving the layout editor.
            fun persistStay(toastRes: Int, toastArg: String? = null) {
                commitLayoutEdit(false, toastRes, toastArg)
            }

            val resetDraft = _layoutDraft.value ?: return@launch
            val resetAt = System.currentTimeMillis().toString()
            val activePresetId = repository.catalogFlow.first().activePresetId
            // After each suspension the draft is compared by identity. If it was replaced, or a
            // save started meanwhile, the reset is abandoned so newer edits are not overwritten.
            if (_layoutDraft.value !== resetDraft || layoutSaveInProgress) return@launch
            if (activePresetId == BuiltinPresets.dualSenseGamepad().id) {
                val d = GamepadLayouts.dualSense()
                _layoutDraft.value =
                    d.copy(
                        updatedAt = resetAt,
                        slots = d.slots.filter { it.controlId !in ControlId.EXTRA_SLOTS }.map { it.copy() },
                        userEdited = false,
                    )
                persistStay(R.string.toast_layout_reset_ps5)
                return@launch
            }
            val externalSkin = uiState.value.externalSkin
            val def = externalSkin?.defaultLayout
            if (externalSkin != null && def != null) {
                _layoutDraft.value =
                    def.copy(
                        updatedAt = resetAt,
                        slots = def.slots.filter { it.controlId !in ControlId.EXTRA_SLOTS },
                        userEdited = false,
                    )
                persistStay(R.string.toast_layout_reset_named, externalSkin.name.ifBlank { def.name })
                return@launch
            }
            val namedSrcId = layoutEditNamedId
            val namedSrc = namedSrcId?.let { id -> layoutRepository.namedItems().firstOrNull { it.id == id } }
            if (_layoutDraft.value !== resetDraft || layoutSaveInProgress) return@launch
            val skin = namedSrc?.baseSkin?.let { ControllerSkin.fromName(it) }
                ?: ControllerSkin.fromName(layoutEditSkinId)
            val d = SkinLayouts.of(skin)
            _layoutDraft.value =
                d.copy(
                    updatedAt = resetAt,
                    slots = d.slots.filter { it.controlId !in ControlId.EXTRA_SLOTS }.map { it.copy() },
                    userEdited = false,
                )
            persistStay(
                R.string.toast_layout_reset_named,
                namedSrc?.name?.takeIf { it.isNotBlank() } ?: d.name.takeIf { it.isNotBlank() } ?: skin.titleZh,
            )
        }
    }

    /**
     * The layout comes from `uiState`, so while editing it is the displayed draft; a non-blank
     * `layoutName` replaces its name. The current preset's name is sanitized, preferring
     * `presetName`. `full` adds every preset except DualSense plus all named skins. `baseSkin` is
     * set only when the layout is included.
     */
    fun exportSharePackJson(
        includeLayout: Boolean = true,
        includePreset: Boolean = true,
        layoutName: String? = null,
        presetName: String? = null,
        full: Boolean = false,
    ): String {
        val s = uiState.value
        val layout = if (includeLayout) s.layout?.let { lay ->
            lay.copy(name = layoutName?.trim()?.takeIf { it.isNotEmpty() } ?: lay.name)
        } else null
        val preset = if (includePreset) currentPreset?.let { p ->
            p.copy(name = PresetNames.sanitize(presetName) ?: PresetNames.sanitizeOrDefault(p.name))
        } else null
        val dualsense = BuiltinPresets.dualSenseGamepad().id
        val presets = if (full) s.catalog?.presets.orEmpty()
            .filter { it.id != dualsense } else null
        val internals = if (full) s.namedSkins else null
        return SharePackCodec.encode(
            PingerSharePack(
                layout = layout,
                preset = preset,
                baseSkin = if (includeLayout) s.skin.name else null,
                presets = presets,
                namedLayouts = internals
            )
        )
    }

    /**
     * Decoding happens synchronously, and a bad pack returns false with a toast. True means it
     * decoded; the import itself runs later and never overwrites by name.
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

    /**
     * Same as `importSharePackJson`, but pushed packs overwrite existing skins and presets of the
     * same name.
     */
    fun importSharePackFromSync(raw: String): Boolean {
        val pack = SharePackCodec.decode(raw).getOrElse { e ->
            toast(R.string.toast_import_fail, e.message ?: appStr(R.string.toast_unknown_error))
            return false
        }
        viewModelScope.launch {
            importSharePackInternal(pack, overwriteSameName = true)
        }
        return true
    }


    /** 导入分享包中的皮肤布局与预设，并通过 toast 汇总结果。 */
    private suspend fun importSharePackInternal(pack: PingerSharePack, overwriteSameName: Boolean) {
        // Each imported part adds a phrase, and the phrases are joined into a single summary
        // toast.
        val parts = mutableListOf<String>()
        pack.layout?.let { exported ->
            val requestedLayoutName = exported.name.ifBlank { appStr(R.string.toast_import_layout_default) }
            val resources = getApplication<Application>().resources
            // A layout whose name matches any form of a builtin skin name (Chinese title,
            // localized title, "skin-" plus the enum name, or the enum name itself) uses that
            // builtin as its base skin.
            val builtInSkin = ControllerSkin.entries.firstOrNull {
                requestedLayoutName.equals(it.titleZh, ignoreCase = true) ||
                    requestedLayoutName.equals(it.title(resources), ignoreCase = true) ||
                    "skin-${it.name}".equals(requestedLayoutName, ignoreCase = true) ||
                    requestedLayoutName.equals(it.name, ignoreCase = true)
            }
            val existingNamedLayout = layoutRepository.findNamedByName(requestedLayoutName)
            // Base skin order: matched builtin, the pack's `baseSkin`, the same-named layout's
            // base, the current skin id.
            val presetSkinId = builtInSkin?.name ?: pack.baseSkin
                ?: existingNamedLayout?.baseSkin ?: skinRepository.skinIdFlow.first()
            // Overwrite keeps the existing named layout's id and name, replaces its layout and
            // activates it.
            if (overwriteSameName && existingNamedLayout != null) {
                val updated = existingNamedLayout.copy(
                    layout = exported.copy(name = existingNamedLayout.name)
                )
                layoutRepository.upsertNamed(updated, activate = true)
                skinRepository.setSkinId(presetSkinId)
                parts += "覆盖皮肤「${existingNamedLayout.name}」"
            } else {
                // Without overwrite a unique name is derived, so importing twice makes two
                // separate skins.
                val targetName = if (overwriteSameName) requestedLayoutName
                else layoutRepository.uniqueNamedName(requestedLayoutName)
                val targetId = existingNamedLayout?.id?.takeIf { overwriteSameName }
                    ?: "named-${System.currentTimeMillis()}"
                val namedLayout = NamedSkinLayout(
                    id = targetId,
                    name = targetName,
                    baseSkin = presetSkinId,
                    layout = exported.copy(name = targetName)
                )
                layoutRepository.upsertNamed(namedLayout, activate = true)
                skinRepository.setSkinId(presetSkinId)
                parts += if (overwriteSameName) "导入皮肤「${targetName}」" else "新建皮肤「${targetName}」"
            }
        }
        pack.preset?.let { pack ->
            val importedPreset = pack.copy(name = PresetNames.sanitizeOrDefault(pack.name, "导入预设"))
            // Without overwrite a full new preset is always created and activated. The early
            // return also ends the function, since `let` is inline, so the summary toast is set
            // here.
            if (!overwriteSameName) {
                // 按名称覆盖关闭时，绝不按名称覆盖；总是创建完整的新本地预设。
                val forcedNewId = importedPreset.id.ifBlank { "import-${System.currentTimeMillis()}" }
                                                    val savedPreset = repository.importPresetAsUniqueCopy(importedPreset.copy(id = forcedNewId), activate = true)
                parts += "新建预设「${savedPreset.name}」"
                _toast.value = parts.joinToString(" · ").ifBlank { appStr(R.string.toast_imported_pack, appStr(R.string.toast_imported_pack_fallback)) }
                return
            }
            // With overwrite the id of a same-named preset is reused, so the merge replaces it;
            // otherwise the pack's id or a time-based one is used.
            val existingPreset = repository.findPresetByName(importedPreset.name)
            val importedId = existingPreset?.id ?: importedPreset.id.ifBlank { "import-${System.currentTimeMillis()}" }
            val savedPreset = importedPreset.copy(id = importedId)
                        repository.importPresetMergingByName(savedPreset, activate = true)
            parts += if (existingPreset != null) "覆盖预设「${savedPreset.name}」" else "新建预设「${savedPreset.name}」"
        }
        _toast.value = parts.joinToString(" · ").ifBlank { appStr(R.string.toast_imported_pack, appStr(R.string.toast_imported_pack_fallback)) }
    }


    // ── 按下：按模式发 tap 或 hold；有长按分支时延迟触发 ──
    fun buttonDown(id: ControlId) {
        // The first resolution feeds only the log entry. The hold-modifier and normal paths
        // resolve the binding again from the same preset.
        val prevBinding = currentPreset?.let { repository.bindingFor(it, id) }
        var prevAction = prevBinding?.action ?: currentPreset?.let { repository.resolveAction(it, id, delta = 1, heldModifier = null) }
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
            // For MAC and IOS hosts a press on an unconnected transport triggers a
            // keyboard-channel resync before anything is sent.
            transport.resyncKeyboardChannel()
        }

        // 再按兜底：上一次未释放的同一按钮先释放（已发 hold 的须补发 up）
        activePresses.remove(id)?.let { prev ->
            prev.longJob?.cancel()
            // An earlier press of this button that never saw its release is closed out first. Its
            // pending long-press job is cancelled, and a key-up is sent only if a key-down went
            // out (the long-press action's own once it fired), so the host is never left with a
            // stuck key.
            if (prev.holdSent && prev.longFired) transport.sendRawKey(prev.longPressAction!!, false)
            else if (prev.holdSent) transport.sendButton(id, down = false, heldModifier = null)
        }

        val p = currentPreset
        val combo = _heldModifier.value

        // Hold modifiers become the held modifier for combos. If the binding injects text, it is
        // sent at once and recorded with `injectFired`, so the release neither repeats it nor
        // sends a tap.
        if (id.isHoldModifier()) {
            val binding = p?.let { repository.bindingFor(it, id) }
            var action = binding?.action ?: p?.let { repository.resolveAction(it, id, delta = 1, heldModifier = null) }
            val mode = PressModeResolver.effective(binding, action)
            val inject = action?.injectText
            if (action != null && !inject.isNullOrBlank()) {
                dispatchInjectText(inject, action.submitAfter, action.label)
                activePresses[id] = ActivePress(
                    id = id, mode = PressMode.TAP, action = action,
                    longPressAction = binding?.longPressAction,
                    longPressMs = binding?.longPressMs ?: 420,
                    longFired = false, holdSent = false, longJob = null,
                    macroId = null, injectFired = true
                )
                _heldModifier.value = id
                comboUsedWithHold = false
                pushAction(action.label.ifBlank { id.letterCode() }, id.letterCode())
                return
            }
            // Pressing a modifier always starts a fresh combo layer, even if a previous one was
            // never released.
            _heldModifier.value = id
            comboUsedWithHold = false
            val ap = ActivePress(
                id = id, mode = mode, action = action,
                longPressAction = binding?.longPressAction, longPressMs = binding?.longPressMs ?: 420,
                longFired = false, holdSent = false, longJob = null,
                macroId = null, injectFired = false
            )
            activePresses[id] = ap
            // With a long-press branch nothing is sent now. The job sends the long action after
            // `longPressMs`, unless a combo press or the release cancels it first.
            if (PressModeResolver.hasLongPressBranch(binding)) {
                // For a hold modifier with a long-press branch, the long-press action is sent as a
                // key combo once longPressMs elapses. A combo press in the meantime cancels this job.
                ap.longJob = viewModelScope.launch {
                    delay(ap.longPressMs.toLong())
                    ap.longFired = true
                    ap.longPressAction?.let { ensureWifiKeyChannel(); transport.sendKeyCombo(it) }
                }
                pushAction("${id.letterCode()} 按住", id.letterCode())
            } else if (mode == PressMode.HOLD) {
                beginHoldOrTap(id, action, PressMode.HOLD, ap, null)
                pushAction("${id.letterCode()} 按住 · ${action?.label ?: ""}".trimEnd('·', ' '), id.letterCode())
            } else {
                pushAction("${id.letterCode()} 按住", id.letterCode())
            }
            return
        }

        // ── 已按住修饰键时：发组合键 ──
        if (combo != null) {
            // The combo takes precedence over the modifier's own action, so its pending long press
            // is cancelled and any held key-down is released.
            comboUsedWithHold = true
            // 先释放修饰键自身的长按任务与按住状态
            activePresses[combo]?.let { cp ->
                cp.longJob?.cancel()
                // `holdSent` is cleared after the key-up, so the modifier's own release will not
                // send a second one.
                if (cp.holdSent) {
                    transport.sendButton(combo, down = false, heldModifier = null)
                    cp.holdSent = false
                }
            }

            // 组合键：无论 TAP/HOLD 模式均发组合
            val combSect = p?.let { repository.resolveAction(it, id, delta = 1, heldModifier = combo) }

            // The modifier key-up above is sent before this check. Even when Wi-Fi is down and the
            // combo is dropped, nothing is left held.
            if (!ensureWifiKeyChannel()) return

            val inject = combSect?.injectText
            if (combSect != null && !inject.isNullOrBlank()) {
                dispatchInjectText(inject, combSect.submitAfter, combSect.label)
                return
            }

            val comboLabel = "${combo.letterCode()}+${id.letterCode()}"
            // Without a resolved combo action, the control is pressed and released with the
            // modifier passed along for the transport to resolve.
            if (combSect != null) {
                transport.sendKeyCombo(combSect)
            } else {
                transport.sendButton(id, down = true, heldModifier = combo)
                transport.sendButton(id, down = false, heldModifier = combo)
            }
            // Combo presses are not recorded in `activePresses`. Their release finds no record
            // and, with a modifier still held, sends nothing.
            pushAction(combSect?.label?.let { "$comboLabel: $it" } ?: comboLabel, comboLabel)
            return
        }

        // MACRO：短按播 pressSteps
        if (p != null) {
            // Text injection takes precedence over a macro bound to the same control.
            val macroSect = repository.resolveAction(p, id, delta = 1, heldModifier = null)
            val inject = macroSect?.injectText
            if (macroSect != null && !inject.isNullOrBlank()) {
                dispatchInjectText(inject, macroSect.submitAfter, macroSect.label)
                return
            }
            // Macro presses are recorded with `macroId`, so `buttonUp` plays the release steps
            // instead of sending a key-up.
            repository.macroFor(p, id)?.let { macro ->
                activePresses[id] = ActivePress(
                    id = id, mode = PressMode.TAP, action = null,
                    longPressAction = null, longPressMs = 420,
                    longFired = false, holdSent = false, longJob = null,
                    macroId = macro.id, injectFired = false
                )
                runMacroSteps(macro.pressSteps, macro.name, "按下")
                return
            }
        }

        val binding = p?.let { repository.bindingFor(it, id) }
        val action = binding?.action
            ?: p?.let { repository.resolveAction(it, id, delta = 1, heldModifier = null) }
        val mode = PressModeResolver.effective(binding, action)

        val ap = ActivePress(
            id = id, mode = mode, action = action,
            longPressAction = binding?.longPressAction, longPressMs = binding?.longPressMs ?: 420,
            longFired = false, holdSent = false, longJob = null,
            macroId = null, injectFired = false
        )
        activePresses[id] = ap

        // With a long-press branch the short action goes out on press as a tap when it has keys,
        // modifiers or inject text. Then the long-press wait starts. An action with none of these
        // sends nothing on press.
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
            ap.longJob = viewModelScope.launch { awaitLongPress(ap, id) }
        } else if (mode == PressMode.HOLD) {
            beginHoldOrTap(id, action, PressMode.HOLD, ap, null)
            pushAction(bindingLabel(id), id.letterCode())
        } else {
            beginHoldOrTap(id, action, PressMode.TAP, ap, null)
            pushAction(bindingLabel(id), id.letterCode())
        }
    }

    /**
     * Nothing happens for a null action, and a down Wi-Fi channel drops the press. Inject text is
     * sent instead of keys.
     */
    internal fun beginHoldOrTap(
        id: ControlId, action: KeyAction?, mode: PressMode, ap: ActivePress,
        pendingCombo: ControlId?
    ) {
        if (action == null) return
        if (!ensureWifiKeyChannel()) return
        val inject = action.injectText
        if (!inject.isNullOrBlank()) {
            dispatchInjectText(inject, action.submitAfter, action.label)
            return
        }
        // #region agent log
        DebugAgentLog.log("K", "PingerViewModel.kt:beginHoldOrTap", "dispatch",
            mapOf("id" to id.name, "mode" to mode.name, "keys" to action.keys.toString(),
                "status" to transport.status.value.state.name, "t" to SystemClock.elapsedRealtime()),
            runId = "post-fix")
        // #endregion
        when (mode) {
            // HOLD sends only the key-down. holdSent records that a matching key-up is still owed.
            // A fired long press holds the given action itself, not the control's main binding.
            PressMode.HOLD -> {
                // When the long press has fired, the given action is sent as a raw key. Otherwise
                // the control is pressed through the transport, with any pending combo modifier.
                if (ap.longFired) transport.sendRawKey(action, down = true)
                else transport.sendButton(id, down = true, heldModifier = pendingCombo)
                ap.holdSent = true
            }
            // `tapSent` tells `buttonUp` the short action already went out, so the release does
            // not send it again.
            PressMode.TAP, PressMode.AUTO -> { transport.sendKeyCombo(action); ap.tapSent = true }
        }
    }

    /**
     * Opens the voice panel only when the active transport is connected; the toast names Wi-Fi or
     * the keyboard depending on the mode. The draft is cleared for a new dictation.
     */
    fun startMic() {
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
        // Stops the speech session with `cancel = true`.
        speechSession.stop(cancel = true)
    }

    fun setImeVoiceDraft(text: String) {
        _imeVoiceDraft.value = text
    }

    fun dismissImeVoice() {
        _showImeVoice.value = false
    }

    /**
     * The panel closes first and the draft text is injected afterwards; blank text is ignored by
     * `onSpeechFinal`.
     */
    fun submitImeVoice() {
        val text = _imeVoiceDraft.value
        _showImeVoice.value = false
        viewModelScope.launch { onSpeechFinal(text) }
    }

    /** 系统语音识别完成，结果先进编辑框供用户确认/修改。 */
    fun onSystemSpeechResult(text: String?) {
        // An empty result reopens the panel with the draft left as is, so the user can type
        // instead.
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            if (!_showImeVoice.value) _showImeVoice.value = true
            return
        }
        _imeVoiceDraft.value = trimmed
        _showImeVoice.value = true
    }

    /**
     * Trimmed text goes out as text injection without submit. The toast shows the text on success,
     * or a mode-specific reason on failure.
     */
    private suspend fun onSpeechFinal(text: String) {
        val final = text.trim()
        if (final.isEmpty()) return
        when (currentMode) {
            TransportMode.WIFI -> {
                // Wi-Fi 通道注入文字；失败时提示最近的注入错误。
                _toast.value = if (transport.injectText(final, submitAfter = false)) {
                    appStr(R.string.toast_speech_result, final)
                } else {
                    appStr(R.string.toast_wifi_inject_fail, wifiTransport.lastInjectError ?: appStr(R.string.toast_inject_check_focus))
                }
            }
            TransportMode.BLUETOOTH -> {
                // 蓝牙注入失败时：无法转成 HID 击键的文字提示切 Wi-Fi，否则提示需要中文输入法。
                val success = transport.injectText(final, submitAfter = false)
                _toast.value = when {
                    success -> appStr(R.string.toast_speech_result, final)
                    // Failure over Bluetooth with text that cannot be typed as HID keys suggests
                    // Wi-Fi; typeable text that still failed suggests a Chinese input method.
                    AsciiHidTyper.toHidTypeable(final) == null ->
                        appStr(R.string.toast_bt_cjk_need_wifi, final)
                    else -> appStr(R.string.toast_inject_need_chinese_ime)
                }
            }
        }
    }


    /**
     * Text is localized first. Bluetooth needs a typeable form of the localized or the original
     * text, otherwise it shows a toast and stops. A phrase recognized as a vibe submit phrase
     * forces submit. Wi-Fi sends the localized text with the caller's submit flag. The action is
     * recorded whether injection succeeded or not.
     */
    private fun dispatchInjectText(text: String, submitAfter: Boolean, label: String) {
        viewModelScope.launch {
            // In Bluetooth mode `ensureKeyChannel` returns true even when disconnected, so the
            // injection is still attempted and only its result is reported.
            if (!ensureKeyChannel()) return@launch
            val resources: Resources = getApplication<Application>().resources
            val localized = localizeInjectText(text, resources)
            val logLabel = localizeKnownLabel(label.ifBlank { text }, resources)
            val (payload, submit) = when (currentMode) {
                TransportMode.BLUETOOTH -> {
                    // 蓝牙 HID 只能键入可映射的字符，无法键入时提示改用 Wi-Fi
                    val typeable = AsciiHidTyper.toHidTypeable(localized)
                        ?: AsciiHidTyper.toHidTypeable(text)
                    if (typeable == null) {
                        _toast.value = appStr(R.string.toast_bt_cjk_need_wifi, localized)
                        pushAction(logLabel)
                        return@launch
                    }
                    val vibeSubmit = AsciiHidTyper.isVibeSubmitPhrase(localized) ||
                        AsciiHidTyper.isVibeSubmitPhrase(text) ||
                        AsciiHidTyper.isVibeSubmitPhrase(typeable)
                    typeable to (submitAfter || vibeSubmit)
                }
                TransportMode.WIFI -> localized to submitAfter
            }
            val ok = transport.injectText(payload, submit)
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
     * The record is removed and its long-press job cancelled first, so the long action cannot fire
     * after release.
     */
    fun buttonUp(id: ControlId) {
        val press = activePresses.remove(id)
        press?.longJob?.cancel()
        val macroId = press?.macroId
        // A macro press plays the macro's release steps, if the macro still exists in the preset,
        // and nothing else.
        if (macroId != null) {
            val macro = currentPreset?.macros?.firstOrNull { it.id == macroId }
            if (macro != null) {
                runMacroSteps(macro.releaseSteps, macro.name, "抬起")
            }
            return
        }
        // Only the release of the currently held modifier ends the combo layer; releasing any
        // other hold modifier does nothing.
        if (id.isHoldModifier()) {
            if (_heldModifier.value == id) {
                if (!comboUsedWithHold) {
                    if (press != null && !press.injectFired) {
                        // After a fired long press only an owed key-up is sent, never the short
                        // action.
                        if (press.longFired) {
                            if (press.holdSent) {
                                transport.sendButton(id, false, null)
                            }
                        } else if (press.holdSent) {
                            transport.sendButton(id, false, null)
                            pushAction("抬起 ${press.action?.label ?: ""}".trim(), id.letterCode())
                        } else {
                            // With a long-press branch the short action is sent on release, as a
                            // tap or as text injection, labelled "短按".
                            val preset = currentPreset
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
                                // A plain TAP/AUTO modifier with no combo used sends its action on
                                // release. A modifier is thus a combo layer when combined and an
                                // ordinary key when tapped alone.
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
                _heldModifier.value = null
                comboUsedWithHold = false
            }
            return
        }
        // Releases of other controls are ignored while a macro runs, unless a held key still
        // needs its key-up.
        if (macroRunning && press?.holdSent != true) return
        // A release with no record sends a key-up for the control only when no modifier is held,
        // covering presses whose record was lost.
        if (press == null) {
            if (_heldModifier.value == null) {
                transport.sendButton(id, false, null)
            }
        } else if (press.longFired) {
            if (press.holdSent) {
                transport.sendRawKey(press.longPressAction!!, false)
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

    /**
     * Turning while a modifier is held counts as a combo. The log line is the modifier and knob
     * letter codes with the signed step count; delta -3 with a modifier held shows "mod+knob -3".
     */
    fun knobDelta(id: ControlId, delta: Int) {
        val mod = _heldModifier.value
        if (mod != null) comboUsedWithHold = true
        val prefix = mod?.letterCode()?.let { "$it+" } ?: ""
        transport.sendKnobDelta(id, delta, mod)
        val arrow = if (delta > 0) "+" else "-"
        val logPrefix = mod?.letterCode()?.let { "$it+" } ?: ""
        val buttonLine = "$logPrefix${id.letterCode()}"
        pushAction("$prefix${id.letterCode()} $arrow${kotlin.math.abs(delta)}", buttonLine)
    }

    fun stickMove(id: ControlId, nx: Float, ny: Float) {
        transport.sendStick(id, nx, ny)
    }

    /**
     * Using a modifier here also counts as a combo. An extra slot with a bound click action sends
     * that combo. Otherwise the click goes to the slot's click control, or the knob's matching
     * button control, as a press and release with the held modifier.
     */
    fun knobClick(id: ControlId) {
        val mod = _heldModifier.value
        if (mod != null) comboUsedWithHold = true
        val prefix = mod?.letterCode()?.let { "$it+" } ?: ""
        // The slot comes from the draft while editing, so a key added in the editor clicks
        // correctly before it is saved.
        val slot = (_layoutDraft.value ?: uiState.value.layout).slots.find { it.controlId == id }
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
        transport.sendButton(sendId, true, mod)
        transport.sendButton(sendId, false, mod)
        val preset = currentPreset
        val action = preset?.let { repository.resolveAction(it, sendId, 1, mod) }
        val label = "$prefix${action?.label ?: sendId.letterCode()}"
        pushAction(label, "$prefix${sendId.letterCode()}")
    }


    /**
     * Macros run one at a time: a new run polls every 16 ms until the flag clears. Each step waits
     * its own delay but at least 30 ms; delays 0, 10 and 100 become 30, 30 and 100. Text steps
     * launch their injection without waiting for it, while key steps are sent directly.
     */
    private fun runMacroSteps(steps: List<com.galvidex.mobile.preset.MacroStep>, name: String, phase: String) {
        if (steps.isEmpty()) return
        viewModelScope.launch {
            // Wait until any macro already running has finished.
            while (macroRunning) delay(16)
            macroRunning = true
            // The flag must be cleared on this early exit, or every later macro would wait
            // forever.
            if (!ensureKeyChannel()) {
                macroRunning = false
                return@launch
            }
            pushAction("$phase ${name.take(6)}", "宏")
            for ((index, step) in steps.withIndex()) {
                val action = step.action
                val text = action.injectText
                if (!text.isNullOrBlank()) {
                    dispatchInjectText(text, action.submitAfter, action.label)
                } else {
                    getTransport().sendKeyCombo(action)
                }
                pushAction(action.label.ifBlank { name }.take(12), "$phase ${index + 1}/${steps.size}")
                delay(step.delayMs.coerceAtLeast(30).toLong())
            }
            macroRunning = false
        }
    }

    /**
     * The bound action's label, or the control's letter code when the label is blank or missing.
     */
    private fun bindingLabel(id: ControlId): String {
        val preset = currentPreset
        val binding = preset?.let { repository.bindingFor(it, id) }
        return binding?.action?.label?.ifBlank { null } ?: id.letterCode()
    }

    /**
     * Speech, sync and both transports are shut down before the base class clears the scope.
     */
    override fun onCleared() {
        speechSession.destroy()
        settingsSyncClient.disconnect()
        hidTransport.disconnect()
        wifiTransport.disconnect()
        super.onCleared()
    }
}
