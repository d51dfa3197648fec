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
import com.galvidex.mobile.ui.theme.localSkin

/**
 * Home gamepad shell: full-bleed controller with slide-over panels.
 * The controller stays visible while a panel is open.
 */
@Composable
fun ControllerScreen(
    state: UiState,
    enabled: Boolean = true,
    onRegisterHid: () -> Unit,
    onDiscoverable: () -> Unit,
    onDismissSheet: () -> Unit = {},
    onDisconnect: () -> Unit,
    onForget: () -> Unit = onDisconnect,
    onNameChanged: (String) -> Unit = {},
    onHostChanged: (String) -> Unit = {},
    onShowHelp: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSelectPreset: (String) -> Unit,
    onRenamePreset: (String) -> Unit = {},
    onDeletePreset: (String) -> Unit = {},
    onToggleFavorite: (String, Boolean) -> Unit = { _, _ -> },
    onInvertHorizontalChanged: (Boolean) -> Unit = {},
    onInvertVerticalChanged: (Boolean) -> Unit = {},
    onHapticsChanged: (Boolean) -> Unit = {},
    onCalibrate: () -> Unit = {},
    onRenameHost: (String, String) -> Unit = { _, _ -> },
    onAddHost: () -> Unit = {},
    onScanHosts: () -> Unit = {},
    onSelectHost: (HostTarget) -> Unit,
    onSelectSkin: (ControllerSkin) -> Unit,
    onSelectLayout: (String) -> Unit = {},
    onSelectProfile: (String) -> Unit = {},
    onSelectBinding: (String) -> Unit = {},
    onSkinFavorite: (ControllerSkin, Boolean) -> Unit = { _, _ -> },
    onSkinPreview: (ControllerSkin) -> Unit = {},
    onSetLabel: (String) -> Unit = {},
    onSetSecret: (String) -> Unit = {},
    onSignIn: () -> Unit = {},
    onSelectLocale: (AppLocale) -> Unit = {},
    onEditPreset: () -> Unit,
    onEditLayout: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
    onOpenHelp: () -> Unit = {},
    onOpenLog: () -> Unit = {},
    onExitPs5: () -> Unit = {},
    onResetLayout: () -> Unit = {},
    onShare: () -> Unit,
    onImport: () -> Unit,
    onExport: () -> Unit = {},
    onRestore: () -> Unit = {},
    onButtonDown: (com.galvidex.mobile.preset.ControlId) -> Unit,
    onButtonUp: (com.galvidex.mobile.preset.ControlId) -> Unit,
    onKnobDelta: (com.galvidex.mobile.preset.ControlId, Int) -> Unit,
    onKnobClick: (com.galvidex.mobile.preset.ControlId) -> Unit,
    onKnobDrag: (ControlId, Float, Float) -> Unit = { _, _, _ -> },
    onTestRumble: () -> Unit = {},
    onTestLight: () -> Unit = {},
    onSetServer: (String) -> Unit = {},
    onConnect: () -> Unit = {},
    onReconnect: () -> Unit = {},
    onStop: () -> Unit = {},
    onSelectTransport: (TransportMode) -> Unit = {},
    onSetPort: (String) -> Unit = {},
    onSetTimeout: (Int) -> Unit = {},
    onStartCapture: () -> Unit = {},
    onStopCapture: () -> Unit = {},
    onSetNote: (String) -> Unit = {},
    guideSeen: Boolean = true,
    onGuideDone: () -> Unit = {},
    guideStep: Int = 0,
    invertHorizontal: Boolean = false,
    /** Bumps to open the Edit panel. */
    openEditSheetRequest: Int = 0,
    /** Bumps to open the Status panel. */
    openStatusSheetRequest: Int = 0,
) {
    // SheetKind.None means no panel is open. This holds the user's own panel choice and is
    // separate from the guide's choice below.
    var sheet by remember { mutableStateOf(SheetKind.None) }

    // The effect is keyed on the counter, so it runs again only when the value changes. The
    // starting 0 never opens a panel, and sending the same number twice opens nothing the second
    // time.
    LaunchedEffect(openEditSheetRequest) {
        if (openEditSheetRequest > 0) sheet = SheetKind.Edit
    }
    // Same rule as the Edit request: only a changed, positive value opens Status.
    LaunchedEffect(openStatusSheetRequest) {
        if (openStatusSheetRequest > 0) sheet = SheetKind.Status
    }

    // Skin-driven ambient gradient — animate toward the active skin.
    val tokens = localSkin.current
    // These are taken from the skin only on first composition. After that they change only through
    // onSkinDetected, and the two colours below then blend toward them over 420 ms.
    var skinTop by remember { mutableStateOf(tokens.bgTop) }
    var skinBottom by remember { mutableStateOf(tokens.bgBottom) }
    val bgTop by animateColorAsState(skinTop, animationSpec = tween(420), label = "skinBgTop")
    val bgBottom by animateColorAsState(skinBottom, animationSpec = tween(420), label = "skinBgBottom")

    // Connect guide — opens automatically until it has been seen.
    var guideOpen by remember { mutableStateOf(false) }
    // The guide's panel is kept apart from the user's panel. Closing or changing one leaves the
    // other alone. Null means the guide has asked for no panel.
    var guideSheet by remember { mutableStateOf<SheetKind?>(null) }
    // One scroll state is shared by the panel overlay and the guide, so the guide can move the
    // panel content it points at.
    val homeScroll = rememberScrollState()

    // This only opens the guide. A later change of guideSeen to true does not close it; only the
    // guide's onDone does.
    LaunchedEffect(guideSeen) { if (!guideSeen) guideOpen = true }

    // While the guide is open, only the panel it requests is shown.
    val activeSheet = if (guideOpen) guideSheet ?: SheetKind.None else sheet
    val openPresets = { sheet = SheetKind.Presets }
    val openStatus = { sheet = SheetKind.Status }
    val openEdit = { sheet = SheetKind.Edit }
    // This resets only the user's panel. A panel the guide asked for stays up until the guide
    // changes guideSheet or finishes.
    val closeSheet = {
        sheet = SheetKind.None
    }

    // Either condition turns on the PS5 exit chip. A custom layout with that name counts, and so
    // does the built-in DualSense preset under any layout.
    val isPs5 = state.layout.name == "layout-DUALSENSE" ||
        state.activePreset?.id == BuiltinPresets.dualSenseGamepad().id

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgTop, bgBottom)))
            .then(
                if (activeSheet == SheetKind.None && !guideOpen) {
                    // The gesture detector is attached only on the bare controller. Swapping in a
                    // plain Modifier while a panel or the guide is open removes the pointerInput,
                    // so two-finger swipes cannot stack a second panel.
                    Modifier.twoFingerPanelGestures(
                        invertHorizontal = invertHorizontal,
                        onOpenPresets = openPresets,
                        onOpenStatus = openStatus,
                        onOpenEdit = openEdit,
                    )
                } else {
                    Modifier
                },
            ),
    ) {
        BrandPad(
            state = state,
            modifier = Modifier.fillMaxSize(),
            editable = enabled,
            hideOperator = enabled,
            onButtonDown = onButtonDown,
            onButtonUp = onButtonUp,
            onKnobDelta = onKnobDelta,
            onKnobClick = onKnobClick,
            onKnobDrag = onKnobDrag,
            onTestRumble = onTestRumble,
            onTestLight = onTestLight,
            onSkinDetected = {
                skinTop = tokens.bgTop
                skinBottom = tokens.bgBottom
            },
        )
        // Hidden while any panel or the guide is open. zIndex 40 keeps it above the pad.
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
                    .clickable { onExitPs5() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color(0xFFFF6B35),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The caption is hidden while the voice sheet is shown. Otherwise it appears while
        // listening, or while partial text remains after listening stops. It falls back to the
        // "listening" string when there is no text yet.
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

        if (state.showImeVoice) {
            ImeVoiceSheet(
                voice = state.imeVoiceDraft,
                onSetServer = onSetServer,
                onConnect = onConnect,
                onReconnect = onReconnect,
                onStop = onStop,
            )
        }

        // The overlay is always composed and shows nothing for SheetKind.None, so the shared
        // scroll state stays attached.
        ControllerSheetOverlay(
            kind = activeSheet,
            state = state,
            onDismiss = closeSheet,
            onSelectPreset = onSelectPreset,
            onRenamePreset = onRenamePreset,
            onDeletePreset = onDeletePreset,
            onToggleFavorite = onToggleFavorite,
            onInvertHorizontalChanged = onInvertHorizontalChanged,
            onInvertVerticalChanged = onInvertVerticalChanged,
            onHapticsChanged = onHapticsChanged,
            onCalibrate = onCalibrate,
            onRenameHost = onRenameHost,
            onAddHost = onAddHost,
            onScanHosts = onScanHosts,
            onSelectHost = onSelectHost,
            onSelectSkin = onSelectSkin,
            onSelectLayout = onSelectLayout,
            onSelectProfile = onSelectProfile,
            onSelectBinding = onSelectBinding,
            onSkinFavorite = onSkinFavorite,
            onSkinPreview = onSkinPreview,
            onSetLabel = onSetLabel,
            onSetSecret = onSetSecret,
            onSignIn = onSignIn,
            onSelectLocale = onSelectLocale,
            onRegisterHid = onRegisterHid,
            onDiscoverable = onDiscoverable,
            onConnect = onDismissSheet,
            onDisconnect = onDisconnect,
            onForget = onForget,
            onNameChanged = onNameChanged,
            onHostChanged = onHostChanged,
            onShowHelp = onShowHelp,
            onEditPreset = onEditPreset,
            onEditLayout = onEditLayout,
            onOpenSettings = onOpenSettings,
            onOpenAbout = onOpenAbout,
            onOpenHelp = onOpenHelp,
            onOpenLog = onOpenLog,
            onExitPs5 = onExitPs5,
            onTestRumble = onTestRumble,
            onResetLayout = onResetLayout,
            onOpenStatus = openStatus,
            onShare = onShare,
            onImport = onImport,
            onExport = onExport,
            onRestore = onRestore,
            onSelectTransport = onSelectTransport,
            onSetPort = onSetPort,
            onSetTimeout = onSetTimeout,
            onRefreshBluetooth = onRefresh,
            onStartCapture = onStartCapture,
            onStopCapture = onStopCapture,
            onSetNote = onSetNote,
            onOpenGuide = {
                closeSheet()
                guideOpen = true
            },
            embedded = !guideOpen,
            scrollState = homeScroll,
        )

        // onDone clears the guide's panel and the user's panel together, so finishing the guide
        // always returns to the bare controller before the caller is told.
        ConnectGuide(
            visible = guideOpen,
            host = state.hostTarget,
            homeScroll = homeScroll,
            onOpenSheet = { guideSheet = it },
            onDone = {
                guideOpen = false
                guideSheet = null
                sheet = SheetKind.None
                onGuideDone()
            },
            initialStep = guideStep,
            invertHorizontal = invertHorizontal,
        )
    }
}

/**
 * The key restarts detection when inversion flips. The open callbacks are not keys, so the running
 * detector keeps the lambdas from its first launch.
 */
private fun Modifier.twoFingerPanelGestures(
    invertHorizontal: Boolean,
    onOpenPresets: () -> Unit,
    onOpenStatus: () -> Unit,
    onOpenEdit: () -> Unit,
): Modifier = pointerInput(invertHorizontal) {
    // This value is in raw pixels, not dp, so the physical swipe distance varies with screen
    // density.
    val sideDistancePx = 72f
    // Each pass handles one complete gesture and then waits for the next, so a single swipe opens
    // at most one panel.
    awaitEachGesture {
        // A swipe to the left opens Presets and one to the right opens Status (swapped when
        // inverted). An upward swipe opens Edit.
        awaitTwoFingerPanelGesture(
            invertHorizontal = invertHorizontal,
            onOpenStatus = onOpenStatus,
            onOpenPresets = onOpenPresets,
            threshold = sideDistancePx,
            onOpenEdit = onOpenEdit,
        )
    }
}
