package com.galvidex.mobile

import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.DEFAULT_WIFI_PORT
import com.galvidex.mobile.preset.DefaultLayout
import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.NamedSkinLayout
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetCatalog
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.skin.ExternalSkinRuntime
import com.galvidex.mobile.transport.TransportStatus
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.wifi.SettingsSyncStatus

/**
 * Every field has a default, so UiState() is a complete starting state: the controller screen,
 * Bluetooth transport, Windows host target, clay skin, zh locale, and no catalog, preset, named
 * skin or external skin chosen. All fields are val, so a change needs a new instance, usually
 * through copy(). Equality is structural, so two states whose lists and sets hold equal items are
 * equal. consoleHostPort starts at 8766 even while consoleHostIp is empty.
 */
data class UiState(
    val catalog: PresetCatalog? = null,
    val activePreset: Preset? = null,
    /** Phone layout. */
    val layout: PhoneLayout = DefaultLayout.phone(),
    val transport: TransportStatus = TransportStatus(),
    val lastActionLabel: String = "",
    val recentActions: List<RecentAction> = emptyList(),
    val screen: AppScreen = AppScreen.CONTROLLER,
    val heldModifier: ControlId? = null,
    val comboLayerHint: String = "",
    val toast: String = "",
    val hostTarget: HostTarget = HostTarget.WINDOWS,
    val skin: ControllerSkin = ControllerSkin.CLAY,
    /** Active transport (Bluetooth by default). */
    val transportMode: TransportMode = TransportMode.BLUETOOTH,
    /** Manual console host (empty by default). */
    val consoleHostIp: String = "",
    val consoleHostPort: Int = DEFAULT_WIFI_PORT,
    val speechListening: Boolean = false,
    val speechPartial: String = "",
    /** Show the IME voice panel. */
    val showImeVoice: Boolean = false,
    /** Draft text shown in the IME voice panel. */
    val imeVoiceDraft: String = "",
    val settingsSync: SettingsSyncStatus = SettingsSyncStatus(),
    /** Named skin-layout presets (empty by default). */
    val namedSkins: List<NamedSkinLayout> = emptyList(),
    /** Id of the active named skin (null = none). */
    val activeNamedSkinId: String? = null,
    /** In-app language (default zh). */
    val locale: AppLocale = AppLocale.ZH,
    /** Layout edits not yet committed. */
    val layoutDirty: Boolean = false,
    /** Hidden modes/skins (shown again via [showHiddenItems]). */
    val hiddenPresetIds: Set<String> = emptySet(),
    val hiddenSkinNames: Set<String> = emptySet(),
    val showHiddenItems: Boolean = false,
    /** Controller cap label visibility (on by default). */
    val showKeyLabels: Boolean = true,
    /** Icon visibility (off by default). */
    val showKeyIcons: Boolean = false,
    /** Imported external skins. */
    val externalSkins: List<ExternalSkinRecord> = emptyList(),
    /** The external skin currently in use (null = none). */
    val externalSkin: ExternalSkinRuntime? = null,
)
