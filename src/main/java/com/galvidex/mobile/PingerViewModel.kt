package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.ExternalSfxRecord
import com.galvidex.mobile.preset.ExternalSkinRecord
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
import com.galvidex.mobile.skin.ExternalSkinRuntime
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.voice.SpeechSession
import com.galvidex.mobile.wifi.SettingsSyncClient
import com.galvidex.mobile.wifi.WifiConsoleTransport
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.Pair

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PresetRepository(application)
    private val layoutRepository = LayoutRepository(application)
    private val hostRepository = HostTargetRepository(application)
    private val skinRepository = SkinRepository(application)
    private val skinPackCodec = SkinPackCodec(application)

    private val _externalSkins: MutableStateFlow<List<ExternalSkinRecord>> = scanExternalSkinRecords(application)
    private val transportModeRepository = TransportModeRepository(application)
    private val onboardingRepository = OnboardingRepository(application)
    private val localeRepository = LocaleRepository(application)
    private val hapticRepository = HapticRepository(application)
    private val trackpadRepository = TrackpadRepository(application)
    private val sfxRepository = SfxRepository(application)
    private val sfxPackCodec = SfxPackCodec(application)
    private val hapticHelper = HapticFeedbackHelper(application)
    /**
     * The default sound pack is installed while this view model is being built, before any press
     * can reach the player.
     */
    private val keySoundPlayer = KeySoundPlayer(application).also { it.ensureDefaultPackInstalled() }

    /**
     * These flows run in viewModelScope, so they stay active until the view model is cleared.
     */
    private val hapticEnabled = hapticRepository.enabledFlow(viewModelScope)
    private val hapticIntensity: StateFlow<HapticIntensity> = hapticRepository.intensityFlow(viewModelScope)
    private val trackpadPrefs: StateFlow<TrackpadPrefs> = trackpadRepository.prefsFlow(viewModelScope)
    private val sfxEnabled = sfxRepository.enabledFlow(viewModelScope)
    private val sfxPackId = sfxRepository.packIdFlow(viewModelScope)
    private val sfxVolume = sfxRepository.volumeFlow(viewModelScope)
    /**
     * This is a snapshot from construction time. It changes only when the view model assigns a new
     * list.
     */
    private val _externalSfx: MutableStateFlow<List<ExternalSfxRecord>> = MutableStateFlow(sfxPackCodec.listInstalled())
    private val externalSfx: StateFlow<List<ExternalSfxRecord>> = _externalSfx.asStateFlow()

    /**
     * 경고 시트 전용 초안 — [setLayout] 과 달리DataStore·외부 스킨에 즉시 쓰지 않는다.
     *
     * 저장은 [commitLayoutDraft] 에서만 [layoutRepository.setLayout] 로 커밋한다.
     */
    private val _layoutDraft = MutableStateFlow<PhoneLayout?>(null)
    /**
     * Holds at most one pending entry per control. A second edit of the same control replaces the
     * first.
     */
    private val layoutDraftBindings = mutableMapOf<ControlId, Pair<String, ControlBinding>>()

    /** 드래그 시작/드래프트 리셋 시점의 커밋 스냅샷 — 드래그 델타를 여기에 쌓아 베이스 밀림 방지. */
    private val _layoutEditBaseline = MutableStateFlow<PhoneLayout?>(null)

    /** 드래프트 → 내부 스토리지 커밋 · DataStore 기록 전 런타임 덮어쓰기 유지 */
    private val _layoutCommitHold = MutableStateFlow<PhoneLayout?>(null)
    /** 캔버스에서 버튼 저장 진행 중 — 다른 버튼 드래그 시작 방지(동시 persist·레이아웃 덮어쓰기). */
    internal var layoutSaveInProgress = false

    private var layoutEditNamedId: String? = null
    private var layoutEditSkinId: String? = null

    private val connectGuideSeen = onboardingRepository.connectGuideSeenFlow(viewModelScope)
    private val invertPanelSwipe = onboardingRepository.invertPanelSwipeFlow(viewModelScope)
    private val splashAnimationEnabled = onboardingRepository.splashAnimationFlow(viewModelScope)

    @Volatile
    internal lateinit var currentHost: HostTarget
        private set

    @Volatile
    lateinit var currentMode: TransportMode
        private set

    @Volatile
    lateinit var consoleIp: String
        private set

    /**
     * Used until another port is assigned.
     */
    @Volatile
    var consolePort: Int = 38002
        private set

    private val hidTransport = HidTransport(application)
    /**
     * There is no initializer here, so Kotlin requires the constructor to assign this exactly
     * once.
     */
    internal val wifiTransport: WifiConsoleTransport
    private val settingsSyncClient: SettingsSyncClient

    private val speechSession = SpeechSession(application, viewModelScope)

    private val _lastAction = MutableStateFlow<String>("")
    private val _recentActions = MutableStateFlow<List<RecentAction>>(emptyList())

    private val _screen = MutableStateFlow<AppScreen>(AppScreen.Home)
    private val _heldModifier = MutableStateFlow<ControlId?>(null)
    private val _toast = MutableStateFlow<String?>(null)
    private val _showImeVoice = MutableStateFlow(false)
    private val _imeVoiceDraft = MutableStateFlow<String?>(null)

    private val _hiddenPresetIds = MutableStateFlow<Set<String>>(emptySet())
    private val _hiddenSkinNames = MutableStateFlow<Set<String>>(emptySet())
    private val _showHiddenItems = MutableStateFlow(false)

    /**
     * At most one active press per control. This is a plain map, so it is not synchronized.
     */
    private val activePresses = mutableMapOf<ControlId, ActivePress>()
    private var macroRunning = false
    private var comboUsedWithHold: Boolean = false
    private var mouseFailToastAt = 0L
    private var lastKeyChannelToastMs = 0L

    /** Wi-Fi 마우스 이동량을 모아 두었다가 한 번에 보내기 위한 누적값과 전송 작업 */
    private var wifiMouseAccDx = 0
    private var wifiMouseAccDy = 0
    private var wifiMouseFlushJob: Job? = null

    /**
     * Null means no preset is set, and every reader must handle that case.
     */
    @Volatile
    private var currentPreset: Preset? = null

    /**
     * Assigned once in the constructor, like the transports above.
     */
    private val persistedLayoutFlow: Flow<PhoneLayout>
    private val displayLayoutFlow: Flow<PhoneLayout>
    private val effectiveSkinFlow: Flow<ControllerSkin>
    private val externalRuntimeFlow: Flow<ExternalSkinRuntime>

    val uiState: StateFlow<UiState>
    val localeFlow: StateFlow<AppLocale>

    /**
     * StateFlow drops a value equal to the current one, so each pick request has to be a new
     * number. A repeated Boolean or Unit would be dropped and would not reach collectors again.
     */
    private val _hostPickEpoch = MutableStateFlow(0)
    val hostPickEpoch: StateFlow<Int> = _hostPickEpoch.asStateFlow()

    /**
     * Counter for the same reason as the host pick epoch: a new value is needed for each request
     * to emit.
     */
    private val _editSheetRequest = MutableStateFlow(0)
    val editSheetRequest: StateFlow<Int> = _editSheetRequest.asStateFlow()

    private val _statusSheetRequest = MutableStateFlow(0)
    val statusSheetRequest: StateFlow<Int> = _statusSheetRequest.asStateFlow()

}
