/*
 * Renders the home controller: a full-screen BrandPad over a vertical gradient that follows the
 * skin, with an exit chip, a speech caption, the IME voice sheet, a panel overlay and the connect
 * guide stacked above it. Nearly every callback is passed straight through to BrandPad,
 * ControllerSheetOverlay or ConnectGuide. The screen itself keeps only which panel is open, the
 * two gradient colour targets and the guide's open state and requested panel. Panels can be opened
 * by two-finger swipes, by the overlay's own actions or by bumping the edit and status tick
 * parameters. While the guide is open, the panel it requests replaces the user's panel.
 */
package com.galvidex.mobile.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.ui.insets.chromeSafePadding
import com.galvidex.mobile.ui.onboarding.ConnectGuide
import com.galvidex.mobile.ui.panels.ControllerSheetOverlay
import com.galvidex.mobile.ui.panels.SheetKind
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.LocalSkin

/**
 * Home gamepad shell: full-bleed controller with slide-over panels.
 * The controller stays visible while a panel is open.
 */
@Composable
fun ControllerScreen(
    state: UiState,
    consoleInteractive: Boolean = true,
    onRegisterHid: () -> Unit,
    onOpenSystemBluetooth: () -> Unit = {},
    onHidPairingHub: () -> Unit,
    onDisconnectHid: () -> Unit,
    onSwitchDevice: () -> Unit = onDisconnectHid,
    onSelectHost: (String) -> Unit = {},
    onForgetHost: (String) -> Unit = {},
    onRefreshHosts: () -> Unit = {},
    onResyncKeyboard: () -> Unit = {},
    onSelectPreset: (String) -> Unit,
    onDuplicatePreset: (String) -> Unit = {},
    onDeletePreset: (String) -> Unit = {},
    onSetBuiltinPresetHidden: (String, Boolean) -> Unit = { _, _ -> },
    onSetShowHiddenItems: (Boolean) -> Unit = {},
    onSetShowKeyLabels: (Boolean) -> Unit = {},
    onSetShowKeyIcons: (Boolean) -> Unit = {},
    onCreatePreset: () -> Unit = {},
    onRenamePreset: (String, String) -> Unit = { _, _ -> },
    onImportSharePack: () -> Unit = {},
    onExportSharePack: () -> Unit = {},
    onPickReconnectHost: (HostTarget) -> Unit,
    onSelectSkin: (ControllerSkin) -> Unit,
    onSelectNamedSkin: (String) -> Unit = {},
    onDuplicateNamedSkin: (String) -> Unit = {},
    onDeleteNamedSkin: (String) -> Unit = {},
    onSetBuiltinSkinHidden: (ControllerSkin, Boolean) -> Unit = { _, _ -> },
    onCopyBuiltinSkin: (ControllerSkin) -> Unit = {},
    onSelectExternalSkin: (String) -> Unit = {},
    onDeleteExternalSkin: (String) -> Unit = {},
    onImportSkinPack: () -> Unit = {},
    onSelectLocale: (AppLocale) -> Unit = {},
    onOpenPresetEditor: () -> Unit,
    onOpenLayoutEditor: () -> Unit,
    onOpenFullKeyboard: () -> Unit = {},
    onOpenTrackpad: () -> Unit = {},
    onOpenPortraitInputTrackpad: () -> Unit = {},
    onOpenCalcNumpad: () -> Unit = {},
    onToggleGamepadMode: () -> Unit = {},
    onOpenMoreSettings: () -> Unit = {},
    onRequestSharePack: () -> Unit,
    onImportLayout: () -> Unit,
    onExportLayout: () -> Unit = {},
    onExportShortcuts: () -> Unit = {},
    onImeVoiceDraftChange: (String) -> Unit = {},
    onDismissImeVoice: () -> Unit = {},
    onSubmitImeVoiceSend: () -> Unit = {},
    onButtonDown: (ControlId) -> Unit,
    onButtonUp: (ControlId) -> Unit,
    onKnobDelta: (ControlId, Int) -> Unit,
    onKnobButton: (ControlId) -> Unit,
    onStickMove: (ControlId, Float, Float) -> Unit = { _, _, _ -> },
    onMicDown: () -> Unit = {},
    onMicUp: () -> Unit = {},
    onStartSystemSpeech: () -> Unit = {},
    onSetSettingsTransportMode: (TransportMode) -> Unit = {},
    onSetConsoleHostIp: (String) -> Unit = {},
    onSetConsoleHostPort: (Int) -> Unit = {},
    onConnectSettingsSync: () -> Unit = {},
    onDisconnectSettingsSync: () -> Unit = {},
    onApplyWifiConnectUri: (String) -> Unit = {},
    connectGuideSeen: Boolean = true,
    /** Bumps on every host pick; the guide's host step waits for it. */
    reconnectHostPickEpoch: Int = 0,
    invertPanelSwipe: Boolean = false,
    /** Bumps to open the Edit panel. */
    editSheetRequestTick: Int = 0,
    /** Bumps to open the Status panel. */
    statusSheetRequestTick: Int = 0,
    onMarkConnectGuideSeen: () -> Unit = {},
) {
    // The panel the user opened, where SheetKind.None means the bare controller. It uses remember
    // rather than rememberSaveable, so it starts again at None if this composition is recreated.
    var sheet by remember { mutableStateOf(SheetKind.None) }

    // The key is the tick value, so the effect runs again only when the caller passes a different
    // number, and the > 0 test stops the default 0 from opening anything. For example, 0 then 1
    // opens Edit, and sending 1 again does nothing.
    LaunchedEffect(editSheetRequestTick) {
        if (editSheetRequestTick > 0) sheet = SheetKind.Edit
    }
    // If this fires while the guide is open, sheet changes but activeSheet hides it. The guide's
    // onFinish then resets sheet to None, so the request is lost.
    LaunchedEffect(statusSheetRequestTick) {
        if (statusSheetRequestTick > 0) sheet = SheetKind.Status
    }

    // Skin-driven ambient gradient — animate toward the active skin.
    val tokens = LocalSkin.current
    // These are taken from the skin only on first composition. After that they change only through
    // onSkinDissolveStart, and the two colours below then blend toward them over 420 ms.
    var skinTop by remember { mutableStateOf(tokens.bgTop) }
    var skinBottom by remember { mutableStateOf(tokens.bgBottom) }
    // When the target changes in the middle of a blend, animateColorAsState carries on from the
    // colour now on screen toward the new target.
    val bgTop by animateColorAsState(skinTop, animationSpec = tween(420), label = "skinBgTop")
    val bgBottom by animateColorAsState(skinBottom, animationSpec = tween(420), label = "skinBgBottom")

    // Connect guide — opens automatically until it has been seen.
    var guideOpen by remember { mutableStateOf(false) }
    // The panel the guide asks for through onNeedSheet, where null is shown as no panel. It is
    // kept apart from sheet, so the guide's steps never overwrite the user's panel state.
    var guideSheet by remember { mutableStateOf<SheetKind?>(null) }
    // ControllerSheetOverlay and ConnectGuide both receive this single ScrollState as
    // statusScroll, so they share one scroll position for the Status panel.
    val homeScroll = rememberScrollState()

    // This only opens the guide. A later change of connectGuideSeen to true does not close it; only
    // the guide's onFinish does.
    LaunchedEffect(connectGuideSeen) { if (!connectGuideSeen) guideOpen = true }

    // While the guide is open, only the panel it requests is shown.
    val activeSheet = if (guideOpen) guideSheet ?: SheetKind.None else sheet
    // These setters write only sheet. While the guide is open, activeSheet ignores sheet, so for
    // example guideOpen = true with sheet = Presets shows whatever guideSheet holds, or nothing.
    val openPresets = { sheet = SheetKind.Presets }
    val openStatus = { sheet = SheetKind.Status }
    val openEdit = { sheet = SheetKind.Edit }
    // The overlay's onDismiss uses this. While the guide is open, dismissing therefore clears only
    // sheet, and the panel held in guideSheet stays on screen.
    val closeSheet = {
        sheet = SheetKind.None
    }

    // This is true when either the layout name matches or the active preset has the built-in
    // DualSense preset's id. With a null activePreset, only the layout name can make it true.
    val isPs5 = state.layout.name == "layout-DUALSENSE" ||
        state.activePreset?.id == BuiltinPresets.dualSenseGamepad().id

    // Box draws its children in declaration order, so BrandPad is at the bottom, and the overlay
    // and the guide are on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgTop, bgBottom)))
            .then(
                if (activeSheet == SheetKind.None && !guideOpen) {
                    // The swipe detector is attached only when no panel is showing and the guide
                    // is closed, so a swipe can't stack a second panel over one that is already
                    // visible. Otherwise the branch adds a plain Modifier.
                    Modifier.twoFingerPanelGestures(
                        invertHorizontal = invertPanelSwipe,
                        onOpenPresets = openPresets,
                        onOpenStatus = openStatus,
                        onOpenEdit = openEdit,
                    )
                } else {
                    Modifier
                },
            ),
    ) {
        // onSkinDissolveStart copies the bgTop and bgBottom of the tokens read in this composition
        // into the two targets, which starts the 420 ms blend. Nothing else updates the targets
        // after the first composition.
        BrandPad(
            state = state,
            modifier = Modifier.fillMaxSize(),
            interactive = consoleInteractive,
            onButtonDown = onButtonDown,
            onButtonUp = onButtonUp,
            onKnobDelta = onKnobDelta,
            onKnobClick = onKnobButton,
            onStick = onStickMove,
            onMicStart = onMicDown,
            onMicStop = onMicUp,
            onSkinDissolveStart = {
                skinTop = tokens.bgTop
                skinBottom = tokens.bgBottom
            },
        )
        // The exit chip appears only for the DualSense case with no panel and no guide showing. It
        // calls the same onToggleGamepadMode that the overlay gets as onToggleGamepad, and
        // zIndex(40f) keeps it drawn above BrandPad.
        if (isPs5 && activeSheet == SheetKind.None && !guideOpen) {
            Text(
                text = stringResource(R.string.action_exit_ps5),
                modifier = Modifier
                    .zIndex(40f)
                    .align(Alignment.TopStart)
                    .chromeSafePadding(true, false, 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xF2222226))
                    .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(12.dp))
                    .clickable { onToggleGamepadMode() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color(0xFFFF6B35),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The caption appears only while the voice sheet is hidden. For example, speechListening =
        // false with speechPartial = "hi" still shows "hi", while listening with a blank partial
        // shows the listening string, and the text is capped at two lines.
        if (!state.showImeVoice && (state.speechListening || state.speechPartial.isNotBlank())) {
            Text(
                text = state.speechPartial.ifBlank { stringResource(R.string.speech_listening) },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 48.dp, end = 48.dp, bottom = 18.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(tokens.panelFill.copy(alpha = 0.94f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = tokens.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }

        // The voice sheet is declared after BrandPad and the caption but before the overlay and
        // the guide, so panels and the guide draw over it.
        if (state.showImeVoice) {
            ImeVoiceSheet(
                text = state.imeVoiceDraft,
                onTextChange = onImeVoiceDraftChange,
                onDismiss = onDismissImeVoice,
                onSend = onSubmitImeVoiceSend,
                onSystemSpeech = onStartSystemSpeech,
            )
        }

        // The overlay receives activeSheet, not sheet, so the guide's request wins while the guide
        // is open, and drawScrim turns off then. The host callbacks are crossed by name:
        // onSelectHost takes a HostTarget from onPickReconnectHost, while onConnectHost takes a
        // String from onSelectHost. onReplayGuide clears the user's panel first. After an earlier
        // onFinish, guideSheet is null, so a replay starts with no panel until the guide asks for
        // one.
        ControllerSheetOverlay(
            sheet = activeSheet,
            state = state,
            onDismiss = closeSheet,
            onSelectPreset = onSelectPreset,
            onDuplicatePreset = onDuplicatePreset,
            onDeletePreset = onDeletePreset,
            onHidePreset = onSetBuiltinPresetHidden,
            onToggleShowHidden = onSetShowHiddenItems,
            onToggleShowKeyLabels = onSetShowKeyLabels,
            onToggleShowKeyIcons = onSetShowKeyIcons,
            onCreatePreset = onCreatePreset,
            onRenamePreset = onRenamePreset,
            onImportPreset = onImportSharePack,
            onExportPreset = onExportSharePack,
            onSelectHost = onPickReconnectHost,
            onSelectSkin = onSelectSkin,
            onSelectNamedSkin = onSelectNamedSkin,
            onDuplicateNamedSkin = onDuplicateNamedSkin,
            onDeleteNamedSkin = onDeleteNamedSkin,
            onHideBuiltinSkin = onSetBuiltinSkinHidden,
            onCopyBuiltinSkin = onCopyBuiltinSkin,
            onSelectExternalSkin = onSelectExternalSkin,
            onDeleteExternalSkin = onDeleteExternalSkin,
            onImportSkin = onImportSkinPack,
            onSelectLocale = onSelectLocale,
            onRegisterHid = onRegisterHid,
            onDiscoverable = onHidPairingHub,
            onOpenBluetoothSettings = onOpenSystemBluetooth,
            onDisconnect = onDisconnectHid,
            onSwitchDevice = onSwitchDevice,
            onConnectHost = onSelectHost,
            onForgetHost = onForgetHost,
            onRefreshBonded = onRefreshHosts,
            onEditPreset = onOpenPresetEditor,
            onEditLayout = onOpenLayoutEditor,
            onOpenFullKeyboard = onOpenFullKeyboard,
            onOpenTrackpad = onOpenTrackpad,
            onOpenPortraitIme = onOpenPortraitInputTrackpad,
            onOpenCalcNumpad = onOpenCalcNumpad,
            onToggleGamepad = onToggleGamepadMode,
            onOpenMic = onMicDown,
            onOpenMoreSettings = onOpenMoreSettings,
            onOpenStatus = openStatus,
            onShare = onRequestSharePack,
            onImport = onImportLayout,
            onExportLayout = onExportLayout,
            onExportShortcuts = onExportShortcuts,
            onSelectTransportMode = onSetSettingsTransportMode,
            onSetConsoleHostIp = onSetConsoleHostIp,
            onSetConsoleHostPort = onSetConsoleHostPort,
            onResyncKeyboard = onResyncKeyboard,
            onConnectSettingsSync = onConnectSettingsSync,
            onDisconnectSettingsSync = onDisconnectSettingsSync,
            onApplyWifiConnectUri = onApplyWifiConnectUri,
            onReplayGuide = {
                closeSheet()
                guideOpen = true
            },
            drawScrim = !guideOpen,
            statusScroll = homeScroll,
        )

        // onFinish clears the guide's panel and the user's panel together, so finishing the guide
        // always returns to the bare controller before the caller is told.
        ConnectGuide(
            visible = guideOpen,
            hostTarget = state.hostTarget,
            statusScroll = homeScroll,
            onNeedSheet = { guideSheet = it },
            onFinish = {
                guideOpen = false
                guideSheet = null
                sheet = SheetKind.None
                onMarkConnectGuideSeen()
            },
            hostPickEpoch = reconnectHostPickEpoch,
            inverted = invertPanelSwipe,
        )
    }
}

/**
 * pointerInput is keyed only on invertHorizontal, so the gesture coroutine restarts when that flag
 * changes but keeps the callbacks it captured when it started. This works here because each
 * callback writes the same remembered MutableState behind sheet.
 */
private fun Modifier.twoFingerPanelGestures(
    invertHorizontal: Boolean,
    onOpenPresets: () -> Unit,
    onOpenStatus: () -> Unit,
    onOpenEdit: () -> Unit,
): Modifier = pointerInput(invertHorizontal) {
    // The threshold is in raw pixels, not dp, so the finger travel it needs depends on screen
    // density. At density 3, for example, 72 px is 24 dp, and at density 2 it is 36 dp.
    val sideDistancePx = 72f
    // awaitEachGesture runs the block once per gesture and starts the next pass only after every
    // pointer has lifted. So the detector is set up fresh for each new touch sequence.
    awaitEachGesture {
        // A sideways swipe opens Status or Presets (sides swapped by invertHorizontal); an upward
        // swipe opens Edit.
        awaitTwoFingerPanelGesture(
            invertHorizontal = invertHorizontal,
            onOpenStatus = onOpenStatus,
            onOpenPresets = onOpenPresets,
            threshold = sideDistancePx,
            onOpenEdit = onOpenEdit,
        )
    }
}
