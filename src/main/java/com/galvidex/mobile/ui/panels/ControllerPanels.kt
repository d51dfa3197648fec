/*
 * Shows one of three controller sheets over the live screen and places it according to the sheet
 * kind. A full-size scrim sits under the panel and sends taps to onDismiss. The chosen panel then
 * goes on the start edge, the end edge or the bottom edge, sized from the available width, clamped
 * by PanelTokens limits and kept clear of safe insets. One animated progress value drives both the
 * scrim alpha and each panel's slide and fade, and every callback is passed straight through to
 * PresetsSheet, StatusSheet or EditSheet without being wrapped.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.ImportExport
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.hid.OemHidProfile
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.NamedSkinLayout
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.ui.insets.rememberPadSafeInsets
import com.galvidex.mobile.ui.localizedPresetName
import com.galvidex.mobile.ui.onboarding.coachTarget
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens
import com.galvidex.mobile.ui.theme.SkinCatalog
import com.galvidex.mobile.ui.theme.localizedTitle
import com.galvidex.mobile.wifi.SettingsSyncState
import com.galvidex.mobile.wifi.WifiHostEndpoint
import kotlin.Pair
import kotlinx.coroutines.delay

/**
 * The preset sheet, the status sheet and the edit sheet, rendered as a translucent slide
 * panel over the live controller, which stays visible around the panel. A tap on the scrim
 * dismisses the sheet.
 */
@Composable
fun ControllerSheetOverlay(
    sheet: SheetKind,
    state: UiState,
    onDismiss: () -> Unit,
    onSelectPreset: (String) -> Unit,
    onDuplicatePreset: (String) -> Unit = {},
    onDeletePreset: (String) -> Unit = {},
    onHidePreset: (String, Boolean) -> Unit = { _, _ -> },
    onToggleShowHidden: (Boolean) -> Unit = {},
    onToggleShowKeyLabels: (Boolean) -> Unit = {},
    onToggleShowKeyIcons: (Boolean) -> Unit = {},
    onCreatePreset: () -> Unit = {},
    onRenamePreset: (String, String) -> Unit = { _, _ -> },
    onImportPreset: () -> Unit = {},
    onExportPreset: () -> Unit = {},
    onSelectHost: (HostTarget) -> Unit,
    onSelectSkin: (ControllerSkin) -> Unit,
    onSelectNamedSkin: (String) -> Unit = {},
    onDuplicateNamedSkin: (String) -> Unit = {},
    onDeleteNamedSkin: (String) -> Unit = {},
    onHideBuiltinSkin: (ControllerSkin, Boolean) -> Unit = { _, _ -> },
    onCopyBuiltinSkin: (ControllerSkin) -> Unit = {},
    onSelectExternalSkin: (String) -> Unit = {},
    onDeleteExternalSkin: (String) -> Unit = {},
    onImportSkin: () -> Unit = {},
    onSelectLocale: (com.galvidex.mobile.preset.AppLocale) -> Unit = {},
    onRegisterHid: () -> Unit,
    onDiscoverable: () -> Unit,
    onOpenBluetoothSettings: () -> Unit = {},
    onDisconnect: () -> Unit,
    onSwitchDevice: () -> Unit = onDisconnect,
    // Forwarded to the status sheet.
    onConnectHost: (String) -> Unit = {},
    // Forwarded to the status sheet.
    onForgetHost: (String) -> Unit = {},
    onRefreshBonded: () -> Unit = {},
    onEditPreset: () -> Unit,
    onEditLayout: () -> Unit,
    onOpenFullKeyboard: () -> Unit = {},
    onOpenTrackpad: () -> Unit = {},
    onOpenPortraitIme: () -> Unit = {},
    onOpenCalcNumpad: () -> Unit = {},
    onToggleGamepad: () -> Unit = {},
    onOpenMic: () -> Unit = {},
    onOpenMoreSettings: () -> Unit = {},
    onOpenStatus: () -> Unit,
    onShare: () -> Unit,
    onImport: () -> Unit,
    onExportLayout: () -> Unit = {},
    onExportShortcuts: () -> Unit = {},
    onSelectTransportMode: (TransportMode) -> Unit = {},
    onSetConsoleHostIp: (String) -> Unit = {},
    onSetConsoleHostPort: (Int) -> Unit = {},
    onResyncKeyboard: () -> Unit = {},
    onConnectSettingsSync: () -> Unit = {},
    onDisconnectSettingsSync: () -> Unit = {},
    onApplyWifiConnectUri: (String) -> Unit = {},
    // Forwarded to the edit sheet; a no-op by default.
    onReplayGuide: () -> Unit = {},
    // When false the scrim is drawn transparent; a tap on it still dismisses the sheet.
    drawScrim: Boolean = true,
    // Scroll state of the status sheet, hoisted by the caller.
    statusScroll: androidx.compose.foundation.ScrollState? = null,
) {
    // With no sheet open nothing is composed at all, so no scrim is left to intercept taps on the
    // controller underneath.
    if (sheet == SheetKind.None) return
    // Read here so the scrim color follows whichever skin is current.
    val tokens = LocalSkin.current
    // Shared by the scrim and all three panel layers. At its target of 1 the scrim alpha is 0.55,
    // the panel offset is zero and the panel alpha is 1 (1 × 0.6 + 0.4). Smaller values shift the
    // panel toward its edge and dim both the scrim and the panel, down to a panel alpha of 0.4 at
    // zero.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.34f, stiffness = 400f),
        label = "sheet",
    )
    // BoxWithConstraints supplies maxWidth, which sets both the gutter and the side panel widths
    // below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Scrim first (tappable dismiss), then the slide panel on the matching side above it;
        // the edit panel docks to the bottom edge at a 0.71 height fraction.
        val scrimModifier = Modifier
            .fillMaxSize()
            .background(
                if (drawScrim) tokens.scrim.copy(alpha = progress * 0.55f)
                else Color.Transparent
            )
        // Side panels keep the design gutter or the measured safe inset, whichever is larger;
        // the bottom edit sheet does the same for its bottom edge.
        val inset = maxWidth * PanelTokens.insetFraction
        // The edit sheet uses the left and right values directly, without the gutter; only its
        // bottom edge takes the larger of gutter and inset.
        val safe = rememberPadSafeInsets()
        // Example: on an 800dp-wide screen the gutter is 12.8dp. With a 24dp left inset the preset
        // panel starts 24dp in, while a right edge with no inset leaves the status panel 12.8dp
        // from the edge.
        val leftPad = maxOf(inset, safe.left)
        val rightPad = maxOf(inset, safe.right)
        val bottomPad = maxOf(inset, safe.bottom)
        // A tap outside the panel dismisses the sheet.
        val scrimSource = remember { MutableInteractionSource() }
        // Placed before the panel in the Box, so the panel draws above it and consumes taps on
        // itself; only taps outside the panel reach this clickable. The remembered interaction
        // source with a null indication shows no ripple on the scrim.
        Box(
            scrimModifier.clickable(
                interactionSource = scrimSource,
                indication = null,
                onClick = onDismiss,
            )
        )
        when (sheet) {
            SheetKind.Presets -> {
                // The panel takes 49% of the width, up to PanelTokens.maxPresets. On an 800dp
                // screen that is 392dp unless the cap is smaller.
                val width = minOf(maxWidth * PanelTokens.wPresets, PanelTokens.maxPresets)
                val gutterModifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = leftPad)
                    .width(width)
                    .fillMaxHeight(PanelTokens.heightFraction)
                // Slides in from the start edge by the panel width while fading in.
                val enterOffsetPx: GraphicsLayerScope.() -> Unit = {
                    translationX = (1f - progress) * -width.toPx()
                    alpha = progress * 0.6f + 0.4f
                }
                // The slide and fade are layer transforms, so layout still places the panel at its
                // final spot; only its drawn position and alpha follow progress.
                SoftSheetCard(modifier = gutterModifier.graphicsLayer(enterOffsetPx)) {
                    // Arguments are positional, and several callbacks share the (String) -> Unit
                    // type. Reordering them here or in PresetsSheet's parameters would wire the
                    // wrong action without a compile error.
                    PresetsSheet(state, onSelectPreset, onDismiss, onDuplicatePreset, onDeletePreset, onHidePreset, onToggleShowHidden, onCreatePreset, onRenamePreset, onImportPreset, onExportPreset)
                }
            }
            SheetKind.Status -> {
                // Mirrors the presets panel on the end edge, at 50% of the width capped by
                // PanelTokens.maxStatus.
                val width = minOf(maxWidth * PanelTokens.wStatus, PanelTokens.maxStatus)
                val gutterModifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = rightPad)
                    .width(width)
                    .fillMaxHeight(PanelTokens.heightFraction)
                // Positive translationX moves the panel toward the end edge, the opposite sign
                // from the presets panel.
                val enterOffsetPx: GraphicsLayerScope.() -> Unit = {
                    translationX = (1f - progress) * width.toPx()
                    alpha = progress * 0.6f + 0.4f
                }
                // Coach target the setup guide points at.
                SoftSheetCard(modifier = gutterModifier.graphicsLayer(enterOffsetPx).coachTarget("coach.statusPanel")) {
                    // statusScroll is passed as given and may be null when the caller hoists no
                    // scroll state. The same positional-order care applies to this argument list.
                    StatusSheet(state, statusScroll, onSelectHost, onRegisterHid, onDiscoverable, onOpenBluetoothSettings, onDisconnect, onSwitchDevice, onConnectHost, onForgetHost, onRefreshBonded, onSelectTransportMode, onSetConsoleHostIp, onSetConsoleHostPort, onResyncKeyboard, onConnectSettingsSync, onDisconnectSettingsSync, onApplyWifiConnectUri)
                }
            }
            // The sheet's width is 97% of what remains after the side insets, capped at
            // PanelTokens.maxEdit; its height is 71% of the screen, lifted by the bottom padding.
            SheetKind.Edit -> {
                // Docked to the bottom edge; slides up by its own height while fading in.
                val editModifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = safe.left, end = safe.right, bottom = bottomPad)
                    .widthIn(max = PanelTokens.maxEdit)
                    .fillMaxWidth(fraction = PanelTokens.wEdit)
                    .fillMaxHeight(PanelTokens.editHeightFraction)
                // size is the layer's own measured size in pixels, so the starting offset equals
                // the sheet's height whatever fraction of the screen that is.
                val enterOffsetPx: GraphicsLayerScope.() -> Unit = {
                    translationY = (1f - progress) * size.height
                    alpha = progress * 0.6f + 0.4f
                }
                SoftSheetCard(modifier = editModifier.graphicsLayer(enterOffsetPx)) {
                    // These callbacks are forwarded positionally in EditSheet's parameter order.
                    // onToggleShowHidden is also given to the presets sheet, so both sheets report
                    // that toggle through the same caller callback.
                    EditSheet(state, onEditLayout, onDismiss, onEditPreset, onOpenStatus, onSelectSkin, onSelectNamedSkin, onDuplicateNamedSkin, onDeleteNamedSkin, onHideBuiltinSkin, onCopyBuiltinSkin, onSelectExternalSkin, onDeleteExternalSkin, onImportSkin, onToggleShowHidden, onToggleShowKeyLabels, onToggleShowKeyIcons, onSelectLocale, onOpenFullKeyboard, onOpenTrackpad, onOpenPortraitIme, onOpenCalcNumpad, onToggleGamepad, onOpenMic, onOpenMoreSettings, onShare, onImport, onExportLayout, onExportShortcuts, onReplayGuide)
                }
            }
            // Required for an exhaustive when; the early return above means this branch is never
            // taken.
            SheetKind.None -> {}
        }
    }
}

/**
 * Presets content of the sheet. Only selection is wrapped: it applies the preset, then calls
 * onDismiss. The other callbacks pass straight through and never call onDismiss.
 */
@Composable
private fun PresetsSheet(
    state: UiState,
    onSelectPreset: (String) -> Unit,
    onDismiss: () -> Unit,
    onDuplicatePreset: (String) -> Unit,
    onDeletePreset: (String) -> Unit,
    onHidePreset: (String, Boolean) -> Unit,
    onToggleShowHidden: (Boolean) -> Unit,
    onCreatePreset: () -> Unit,
    onRenamePreset: (String, String) -> Unit,
    onImportPreset: () -> Unit,
    onExportPreset: () -> Unit,
) {
    PresetsPanel(
        state = state,
        onSelectPreset = {
            onSelectPreset(it)
            onDismiss()
        },
        onDuplicatePreset = onDuplicatePreset,
        onDeletePreset = onDeletePreset,
        onHideToggle = onHidePreset,
        onShowHiddenChanged = onToggleShowHidden,
        onNewPreset = onCreatePreset,
        onRenamePreset = onRenamePreset,
        onImportPreset = onImportPreset,
        onExportPreset = onExportPreset,
    )
}

/** Content of the status sheet: forwards every callback unchanged to [StatusPanel]. */
@Composable
private fun StatusSheet(
    state: UiState,
    statusScroll: ScrollState?,
    onSelectHost: (HostTarget) -> Unit,
    onRegisterHid: () -> Unit,
    onDiscoverable: () -> Unit,
    onOpenBluetoothSettings: () -> Unit,
    onDisconnect: () -> Unit,
    onSwitchDevice: () -> Unit,
    onConnectHost: (String) -> Unit,
    onForgetHost: (String) -> Unit,
    onRefreshBonded: () -> Unit,
    onSelectTransportMode: (TransportMode) -> Unit,
    onSetConsoleHostIp: (String) -> Unit,
    onSetConsoleHostPort: (Int) -> Unit,
    onResyncKeyboard: () -> Unit,
    onConnectSettingsSync: () -> Unit,
    onDisconnectSettingsSync: () -> Unit,
    onApplyWifiConnectUri: (String) -> Unit,
) {
    // No callback here calls a dismiss, so every status action leaves the sheet open. The edit
    // sheet differs: it closes itself after actions that open another screen.
    StatusPanel(
        state = state,
        scrollState = statusScroll,
        onSelectHost = onSelectHost,
        onRegisterHid = onRegisterHid,
        onDiscoverable = onDiscoverable,
        onRenameBluetooth = onOpenBluetoothSettings,
        onDisconnect = onDisconnect,
        onForceDisconnect = onSwitchDevice,
        onBondedConnect = onConnectHost,
        onBondedForget = onForgetHost,
        onRefreshBonded = onRefreshBonded,
        onTransportSelect = onSelectTransportMode,
        onSetConsoleHostIp = onSetConsoleHostIp,
        onSetConsoleHostPort = onSetConsoleHostPort,
        onRefreshKeyboard = onResyncKeyboard,
        onConnectSettingsSync = onConnectSettingsSync,
        onDisconnectSettingsSync = onDisconnectSettingsSync,
        onConnectPc = onApplyWifiConnectUri,
    )
}

/**
 * Content of the edit sheet. Actions that leave the sheet for another screen also close the
 * sheet via [onDismiss]; each wrapped action runs before onDismiss, so the target screen is
 * requested while the sheet is still showing. Callbacks passed through unchanged keep the sheet
 * open: opening status, skin and locale choices, the toggles, share, import and both exports.
 */
@Composable
private fun EditSheet(
    state: UiState,
    onEditLayout: () -> Unit,
    onDismiss: () -> Unit,
    onEditPreset: () -> Unit,
    onOpenStatus: () -> Unit,
    onSelectSkin: (ControllerSkin) -> Unit,
    onSelectNamedSkin: (String) -> Unit,
    onDuplicateNamedSkin: (String) -> Unit,
    onDeleteNamedSkin: (String) -> Unit,
    onHideBuiltinSkin: (ControllerSkin, Boolean) -> Unit,
    onCopyBuiltinSkin: (ControllerSkin) -> Unit,
    onSelectExternalSkin: (String) -> Unit,
    onDeleteExternalSkin: (String) -> Unit,
    onImportSkin: () -> Unit,
    onToggleShowHidden: (Boolean) -> Unit,
    onToggleShowKeyLabels: (Boolean) -> Unit,
    onToggleShowKeyIcons: (Boolean) -> Unit,
    onSelectLocale: (AppLocale) -> Unit,
    onOpenFullKeyboard: () -> Unit,
    onOpenTrackpad: () -> Unit,
    onOpenPortraitIme: () -> Unit,
    onOpenCalcNumpad: () -> Unit,
    onToggleGamepad: () -> Unit,
    onOpenMic: () -> Unit,
    onOpenMoreSettings: () -> Unit,
    onShare: () -> Unit,
    onImport: () -> Unit,
    onExportLayout: () -> Unit,
    onExportShortcuts: () -> Unit,
    onReplayGuide: () -> Unit,
) {
    EditPanel(
        state = state,
        onEditLayout = {
            onEditLayout()
            onDismiss()
        },
        onEditPreset = {
            onEditPreset()
            onDismiss()
        },
        onPairing = onOpenStatus,
        onSelectSkin = onSelectSkin,
        onNamedSkinSelect = onSelectNamedSkin,
        onNamedSkinCopy = onDuplicateNamedSkin,
        onNamedSkinDelete = onDeleteNamedSkin,
        onSkinHiddenChange = onHideBuiltinSkin,
        onSkinCopy = onCopyBuiltinSkin,
        onExternalSkinSelect = onSelectExternalSkin,
        onExternalSkinDelete = onDeleteExternalSkin,
        onAddSkin = onImportSkin,
        onShowHiddenItemsChange = onToggleShowHidden,
        onShowKeyLabelsChange = onToggleShowKeyLabels,
        onShowKeyIconsChange = onToggleShowKeyIcons,
        onLocaleChange = onSelectLocale,
        onFullKeyboard = {
            onOpenFullKeyboard()
            onDismiss()
        },
        onTrackpad = {
            onOpenTrackpad()
            onDismiss()
        },
        onPortraitIme = {
            onOpenPortraitIme()
            onDismiss()
        },
        onNumpad = {
            onOpenCalcNumpad()
            onDismiss()
        },
        onToggleGamepad = {
            onToggleGamepad()
            onDismiss()
        },
        onOpenMic = {
            onOpenMic()
            onDismiss()
        },
        onMoreSettings = {
            onOpenMoreSettings()
            onDismiss()
        },
        onShare = onShare,
        onImport = onImport,
        onExportLayout = onExportLayout,
        onExportShortcuts = onExportShortcuts,
        onReplayGuide = {
            onReplayGuide()
            onDismiss()
        },
    )
}

/*
 * Draws a rounded, shadowed panel whose radius and fill come from the current skin. The modifiers
 * wrap the caller's content in a fixed order: shadow, clip, fill, tap handling and then inner
 * padding.
 */
/*
 * A padded, shadowed card that wraps its content in a filled box.
 * Taps on the card are consumed without any indication.
 */
@Composable
private fun SoftSheetCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Reading the skin from composition means the card recomposes with the new radius and fill
    // when the provided skin changes.
    val tokens = LocalSkin.current
    val shape = RoundedCornerShape(tokens.panelRadius)
    // One translucent black is used for both the ambient and spot shadow colors, so the two shadow
    // layers match.
    val shadow = Color.Black.copy(alpha = 0.45f)
    // Remembered so the same interaction source survives recomposition instead of being recreated
    // on each pass.
    val interactions = remember { MutableInteractionSource() }
    // The shadow comes before the clip and uses clip = false, so it is drawn outside the clipped
    // bounds. Padding comes last, so it insets the content without shrinking the filled area.
    Box(
        modifier = modifier
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = shadow,
                spotColor = shadow,
            )
            .clip(shape)
            .background(tokens.panelFill)
            .clickable(interactionSource = interactions, indication = null, onClick = {})
            .padding(PanelTokens.padding),
    ) {
        // The inner box fills the padded area, so content can align against the full inner bounds.
        Box(Modifier.fillMaxSize()) { content() }
    }
}

/*
 * Shows the presets from the UI state's catalog as a scrolling list of rows, with a header link
 * that shows or hides hidden presets and links for new, import and export. Tapping a row selects
 * that preset. A long press opens inline actions for that row only. The panel never changes
 * presets itself: every change goes out through a callback, and the list redraws from whatever
 * state the caller passes back. Two pieces of local state drive the interaction: the id of the row
 * whose actions are open, and the id and name of the preset being renamed, which opens the rename
 * dialog.
 */
// ── Presets panel ───────────────────────────────────────────────────────────

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PresetsPanel(
    state: UiState,
    onSelectPreset: (String) -> Unit,
    onDuplicatePreset: (String) -> Unit = {},
    onDeletePreset: (String) -> Unit = {},
    onHideToggle: (String, Boolean) -> Unit = { _, _ -> },
    onShowHiddenChanged: (Boolean) -> Unit = {},
    onNewPreset: () -> Unit = {},
    onRenamePreset: (String, String) -> Unit = { _, _ -> },
    onImportPreset: () -> Unit = {},
    onExportPreset: () -> Unit = {},
) {
    // The skin comes from a composition local, so every colour below follows the skin currently
    // provided above this panel.
    val skin = LocalSkin.current
    // The built-in DualSense gamepad preset is left out of this list.
    val gamepadId = BuiltinPresets.dualSenseGamepad().id
    // Hidden presets are listed only while hidden items are shown.
    val all = state.catalog?.presets ?: emptyList()
    val presets = all.filter { p -> p.id != gamepadId }
    // A preset is dropped only when hidden items are not shown and its id is in hiddenPresetIds.
    // For example, with hidden ids {"a"} and showHiddenItems false, "a" is removed. With
    // showHiddenItems true, "a" stays and gets the hidden marker.
    val visible =
        presets.filterNot { !state.showHiddenItems && it.id in state.hiddenPresetIds }
    // Holds the id and the stored name of the preset being renamed. Null means the rename dialog
    // is closed.
    var renaming by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the id of the single row whose inline actions are open. Because there is only one
    // value, opening actions on another row closes the previous one.
    var actionsFor by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.presets_title), color = skin.textPrimary,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The label shows the current mode. The click only asks the caller for the opposite
            // value, so the label changes only after the caller updates state.showHiddenItems.
            Text(
                text = stringResource(
                    if (state.showHiddenItems) R.string.presets_hide_hidden else R.string.presets_show_hidden,
                ),
                color = skin.accent, fontSize = 11.sp,
                modifier = Modifier.clickable { onShowHiddenChanged(!state.showHiddenItems) },
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.presets_new), color = skin.accent, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onNewPreset() })
            Text(stringResource(R.string.presets_import), color = skin.accent, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onImportPreset() })
            Text(stringResource(R.string.presets_export), color = skin.accent, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onExportPreset() })
        }
        // The preset list scrolls vertically.
        Spacer(Modifier.height(14.dp))
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.rowGap),
        ) {
            // A row is highlighted when its id matches the active preset's id. With no active
            // preset, no row is highlighted.
            visible.forEach { p ->
                val selected = p.id == state.activePreset?.id
                val builtin = BuiltinPresets.isBuiltinId(p.id)
                val hidden = p.id in state.hiddenPresetIds
                val showActions = actionsFor == p.id
                Column(
                    Modifier.fillMaxWidth(0.92f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) skin.accent else skin.keyFill)
                        .combinedClickable(
                            onLongClick = { actionsFor = if (actionsFor == p.id) null else p.id },
                            onClick = {
                                actionsFor = null
                                onSelectPreset(p.id)
                            },
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = localizedPresetName(p.id, p.name) + if (hidden) " ···" else "",
                        color = if (selected) skin.accentOn else skin.textPrimary,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    if (showActions) {
                        // Inline actions: duplicate and rename always;
                        // hide-toggle for built-ins; delete for user presets.
                        Spacer(Modifier.height(6.dp))
                        Row(
                            Modifier,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // On the selected row the action links use accentOn at reduced alpha,
                            // so they stay readable against the accent background.
                            Text(stringResource(R.string.presets_copy),
                                color = if (selected) skin.accentOn.copy(alpha = 0.85f) else skin.accent,
                                fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    // Each action sends its callback first, then clears actionsFor
                                    // so the row closes.
                                    onDuplicatePreset(p.id); actionsFor = null
                                })
                            Text(stringResource(R.string.presets_rename),
                                color = if (selected) skin.accentOn.copy(alpha = 0.85f) else skin.accent,
                                fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    // The dialog starts from p.name, the stored name, not the
                                    // localized display name shown in the row.
                                    renaming = p.id to p.name; actionsFor = null
                                })
                            if (builtin) {
                                Text(
                                    stringResource(if (hidden) R.string.presets_unhide else R.string.presets_hide),
                                    color = if (selected) skin.accentOn.copy(alpha = 0.85f) else skin.textMuted,
                                    fontSize = 11.sp,
                                    modifier = Modifier.clickable {
                                        // Sends the new hidden state, the opposite of the current
                                        // one. Tapping Hide on a visible built-in sends true.
                                        onHideToggle(p.id, !hidden); actionsFor = null
                                    })
                            } else {
                                Text(stringResource(R.string.presets_delete),
                                    color = androidx.compose.ui.graphics.Color(0xFFFF8A80),
                                    fontSize = 11.sp,
                                    modifier = Modifier.clickable {
                                        // Delete only appears for presets that isBuiltinId does
                                        // not report as built-in.
                                        onDeletePreset(p.id); actionsFor = null
                                    })
                            }
                        }
                    }
                }
            }
        }
    }

    // The value is copied into a local val so the null check can smart-cast it. A delegated var
    // property cannot be smart-cast.
    val currentRenaming = renaming
    if (currentRenaming != null) {
        val (initId, initName) = currentRenaming
        // The draft is remembered per id and name. Opening rename for a different preset resets
        // the text to that preset's name instead of keeping the earlier draft.
        var draft by remember(initId, initName) { mutableStateOf(initName) }
        // Dismissing the dialog, Cancel and Confirm all set renaming to null, which closes the
        // dialog. Confirm calls onRenamePreset only when PresetNames.isValid accepts the draft, so
        // an invalid name closes the dialog without renaming.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.presets_rename)) },
            text = {
                Column(Modifier) {
                    // Every keystroke is passed through PresetNames.clamp before it is stored, so
                    // the draft never holds more than clamp allows.
                    OutlinedTextField(value = draft,
                        onValueChange = { draft = PresetNames.clamp(it) },
                        label = { Text("Name") },
                        supportingText = { Text("Names are shortened to the allowed length.") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val n = draft
                    if (PresetNames.isValid(n)) onRenamePreset(initId, n)
                    renaming = null
                }) { Text(stringResource(R.string.rename)) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/*
 * Renders the controller's status panel for a UiState: a connection headline, a detail line and
 * diagnostic hints, then transport and host-platform pickers, transport-specific connect controls,
 * and the PC address and port fields. Every user action goes out through the callback parameters,
 * and the panel changes only local edit drafts, so new output arrives as a new UiState. The
 * address and port fields keep local drafts. Those drafts are pushed to the callbacks after a
 * pause in typing, or at once by the connect button, and are refreshed from state only while their
 * field is unfocused. The Bluetooth or WiFi choice, taken from state.transportMode, decides which
 * action buttons and which bonded-host and adapter-name sections appear.
 */
/**
 * Every callback except the host, register, discoverable and disconnect ones defaults to a no-op,
 * and onForceDisconnect defaults to onDisconnect. A caller that passes no scrollState gets a
 * scroll state remembered inside the panel.
 */
@Composable
fun StatusPanel(
    state: UiState,
    scrollState: ScrollState? = null,
    onSelectHost: (HostTarget) -> Unit,
    onRegisterHid: () -> Unit,
    onDiscoverable: () -> Unit,
    onRenameBluetooth: () -> Unit = {},
    onDisconnect: () -> Unit,
    onForceDisconnect: () -> Unit = onDisconnect,
    onBondedConnect: (String) -> Unit = {},
    onBondedForget: (String) -> Unit = {},
    onRefreshBonded: () -> Unit = {},
    onTransportSelect: (TransportMode) -> Unit = {},
    onSetConsoleHostIp: (String) -> Unit = {},
    onSetConsoleHostPort: (Int) -> Unit = {},
    onRefreshKeyboard: () -> Unit = {},
    onConnectSettingsSync: () -> Unit = {},
    onDisconnectSettingsSync: () -> Unit = {},
    onConnectPc: (String) -> Unit = {},
) {
    val skin = LocalSkin.current
    // t is the transport snapshot. Nearly every branch below reads its state, message, diagCode,
    // hostAddress and bondedHosts.
    val t = state.transport
    val hostTarget = state.hostTarget
    // This one flag picks between the WiFi and Bluetooth wording, buttons and sections across the
    // whole panel.
    val wifi = state.transportMode == TransportMode.WIFI
    val settingsSync = state.settingsSync
    // This is the committed port from state, not the port draft. Status texts therefore show the
    // last stored port even while the user is typing a different one.
    val wifiPort = state.consoleHostPort

    // The Unit key makes this run once, when the panel first enters composition, and the bonded
    // list is requested only if the panel opens in Bluetooth mode.
    LaunchedEffect(Unit) {
        if (!wifi) onRefreshBonded()
    }

    // Both branches are exhaustive over TransportConnectionState. In WiFi mode, DISCONNECTED,
    // READY_TO_PAIR and REGISTERING all collapse into one "off" headline.
    val statusTitle = if (wifi) {
        when (t.state) {
            TransportConnectionState.CONNECTED -> "WiFi OK"
            TransportConnectionState.CONNECTING -> "WiFi…"
            TransportConnectionState.ERROR -> "WiFi error"
            TransportConnectionState.DISCONNECTED,
            TransportConnectionState.READY_TO_PAIR,
            TransportConnectionState.REGISTERING -> "WiFi off"
        }
    } else when (t.state) {
        // In Bluetooth mode, each connection state maps to its own headline. REGISTERING shows
        // only an ellipsis.
        TransportConnectionState.DISCONNECTED -> stringResource(R.string.status_not_connected)
        TransportConnectionState.READY_TO_PAIR -> stringResource(R.string.status_ready_to_pair)
        TransportConnectionState.REGISTERING -> "…"
        TransportConnectionState.CONNECTED -> "HID OK"
        TransportConnectionState.CONNECTING -> stringResource(R.string.status_connecting_keyboard)
        TransportConnectionState.ERROR -> stringResource(R.string.status_connection_error)
    }
    // The detail line is built per transport. WiFi mode prefers an endpoint summary, and Bluetooth
    // mode prefers an error message or the host identity.
    val rawDetail = if (wifi) {
        // The address reported by the transport wins over the configured console IP. A blank value
        // on either side counts as absent, so ip stays null only when both are blank.
        val ip = t.hostAddress?.takeIf { it.isNotBlank() }
            ?: state.consoleHostIp.takeIf { it.isNotBlank() }
        when {
            // The order of these branches matters. A connected link with a known IP shows the
            // key-channel text with the committed port. If it is not connected, a non-blank
            // transport message takes priority, then a pending-IP line, and last the fill-in hint.
            t.state == TransportConnectionState.CONNECTED && ip != null ->
                stringResource(R.string.status_key_channel_ip, ip, wifiPort)
            // When the transport has a message, that message is shown even if an IP is known. For
            // example, CONNECTING with an IP and a message displays the message, not the
            // pending-IP text.
            t.message.isNotBlank() -> t.message
            ip != null -> stringResource(R.string.status_pending_ip, ip, wifiPort)
            else -> stringResource(R.string.status_fill_ip_hint)
        }
    } else when {
        // In Bluetooth mode, the transport message replaces the host identity only in ERROR or
        // CONNECTING state, or when diagCode is one of the three listed codes. Otherwise the
        // fallback chain after the else is used.
        t.message.isNotBlank() &&
            (
                t.state == TransportConnectionState.ERROR ||
                    t.state == TransportConnectionState.CONNECTING ||
                    t.diagCode == "CONNECT_FAIL" ||
                    t.diagCode == "HID_CHANNEL_LAG" ||
                    t.diagCode == "REGISTER_FAIL"
                ) -> t.message
        else -> t.hostName ?: t.hostAddress ?: t.message.takeIf { it.isNotBlank() } ?: when (hostTarget) {
            // This is the last link in the chain hostName, hostAddress, non-blank message. It is
            // reached only when all three are missing, and then it falls back to a fixed label per
            // host platform.
            HostTarget.WINDOWS -> "HID · Win"
            HostTarget.MAC -> "HID · Mac"
            HostTarget.IOS -> "HID · iOS"
            HostTarget.ANDROID -> "HID · Android"
        }
    }
    // A blank adapter name becomes null, which hides the whole name section further down.
    val localBluetoothName = t.localBluetoothName?.takeIf { it.isNotBlank() }
    // Whether the adapter already advertises one of the app's preferred names.
    val preferredBluetoothName = localBluetoothName in setOf("Pinger", "Pinger Mobile", "PingerMobile")
    // This is true only in Bluetooth mode while the transport is READY_TO_PAIR or REGISTERING. It
    // adds the refresh and clear buttons and changes the fourth argument given to the discoverable
    // button.
    val canRefreshPairing = !wifi && (
        t.state == TransportConnectionState.READY_TO_PAIR ||
            t.state == TransportConnectionState.REGISTERING
        )
    // The drafts are seeded from state only on the first composition. Later state changes reach
    // them only through the two effects below.
    var consoleHostIpDraft by remember { mutableStateOf(state.consoleHostIp) }
    var consoleHostPortDraft by remember { mutableStateOf(state.consoleHostPort.toString()) }
    // These focus flags come from the text fields' onFocusChanged callbacks. They stop incoming
    // state from overwriting text the user is typing.
    var consoleHostIpFocused by remember { mutableStateOf(false) }
    var consoleHostPortFocused by remember { mutableStateOf(false) }
    // This re-runs whenever the stored IP changes. It copies the new IP into the draft only if the
    // field is unfocused and the trimmed draft differs, so a focused field keeps the user's text.
    LaunchedEffect(state.consoleHostIp) {
        if (!consoleHostIpFocused && consoleHostIpDraft.trim() != state.consoleHostIp) {
            consoleHostIpDraft = state.consoleHostIp
        }
    }
    // This does the same for the port, comparing the trimmed draft text with the stored port
    // written as decimal text.
    LaunchedEffect(state.consoleHostPort) {
        val portText = state.consoleHostPort.toString()
        if (!consoleHostPortFocused && consoleHostPortDraft.trim() != portText) {
            consoleHostPortDraft = portText
        }
    }
    // The outer Box fills its space and reports its layout bounds. The scrolling Column inside is
    // sized to match it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                if (coords.isAttached) {
                    // This callback runs on each global layout pass, and it logs only while the
                    // node is attached. The bounds are rounded down to whole pixels by toInt
                    // before logging.
                    val rect = coords.boundsInRoot()
                    DebugAgentLog.log(
                        "F",
                        "StatusPanel:viewport",
                        "status column bounds",
                        mapOf(
                            "w" to rect.width.toInt(),
                            "h" to rect.height.toInt(),
                            "left" to rect.left.toInt(),
                            "right" to rect.right.toInt()
                        )
                    )
                }
            }
    ) {
        // matchParentSize ties the column's viewport to the outer Box, and verticalScroll lets
        // content taller than that viewport scroll. Children are spaced 8 dp apart.
        Column(
            modifier = Modifier
                .matchParentSize()
                .verticalScroll(scrollState ?: rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status dot uses the accent colour only in CONNECTED state. Every other state
                // uses a faded muted colour.
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (t.state == TransportConnectionState.CONNECTED) skin.accent
                            else skin.textMuted.copy(alpha = 0.4f)
                        )
                )
                Text(
                    text = stringResource(R.string.status_title),
                    fontSize = 11.sp,
                    color = skin.textMuted,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = statusTitle,
                    fontSize = 16.sp,
                    color = skin.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            // The detail text is cut to its first 36 characters before layout. Ellipsis still
            // applies if that cut text does not fit on one line.
            Text(
                text = rawDetail.take(36),
                fontSize = 10.sp,
                color = skin.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A hint appears only for the seven known diagnostic codes. A null diagCode or any
            // other code shows nothing.
            t.diagCode?.let { code ->
                val hint = when (code) {
                    "SEND_DEAD" -> stringResource(R.string.status_diag_send)
                    "NOT_DISCOVERABLE" -> stringResource(R.string.status_diag_discover)
                    "RENAME_BLOCKED" -> stringResource(R.string.status_diag_rename)
                    "CONNECT_FAIL" -> stringResource(R.string.status_diag_connect)
                    "PROFILE_UNSUPPORTED" -> stringResource(R.string.status_diag_profile)
                    "REGISTER_FAIL" -> stringResource(R.string.status_diag_register)
                    "HID_CHANNEL_LAG" -> stringResource(R.string.status_diag_lag)
                    else -> null
                }
                if (hint != null) {
                    Text(
                        text = hint,
                        fontSize = 11.sp,
                        color = skin.accent,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // This tip is shown only in Bluetooth mode, and only when OemHidProfile.isVivoFamily()
            // returns true.
            if (!wifi && OemHidProfile.isVivoFamily()) {
                Text(
                    text = stringResource(R.string.status_oem_stability_tip),
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The trackpad tip is shown only while the WiFi transport is selected.
            if (wifi) {
                Text(
                    text = stringResource(R.string.status_wifi_trackpad_tip),
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = stringResource(R.string.status_channel),
                fontSize = 11.sp,
                color = skin.textMuted
            )
            // The transport selector draws one equal-width button for each TransportMode entry, in
            // declaration order.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A tap only calls onTransportSelect. The highlight moves only after the caller
                // sends a new state.transportMode.
                TransportMode.entries.forEach { mode ->
                    val selected = mode == state.transportMode
                    Box(
                        Modifier
                            .weight(1f)
                            .height(34.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) skin.accent else skin.keyFill
                            )
                            .clickable { onTransportSelect(mode) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = when (mode) {
                                TransportMode.BLUETOOTH -> stringResource(R.string.transport_bluetooth)
                                TransportMode.WIFI -> stringResource(R.string.transport_wifi)
                            },
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (selected) skin.accentOn else skin.textPrimary,
                            maxLines = 1
                        )
                    }
                }
            }

            // The host-platform block is tagged with the coachTarget key "coach.host".
            Column(
                Modifier
                    .fillMaxWidth()
                    .coachTarget("coach.host"),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.status_host_platform),
                        fontSize = 11.sp,
                        color = skin.textMuted
                    )
                    // This is a small pill-shaped badge with an accent-tinted background drawn
                    // next to the host-platform label.
                    Text(
                        text = stringResource(R.string.guide_req),
                        color = skin.accent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(skin.accent.copy(alpha = 0.14f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    // The weighted spacer pushes the current-host text to the end of the row.
                    Spacer(Modifier.weight(1f))
                    // These when expressions over HostTarget are exhaustive, so adding a
                    // HostTarget value forces a matching label here and in the other host
                    // switches.
                    Text(
                        text = stringResource(
                            R.string.status_host_current,
                            when (hostTarget) {
                                HostTarget.WINDOWS -> stringResource(R.string.host_windows)
                                HostTarget.MAC -> stringResource(R.string.host_mac)
                                HostTarget.IOS -> stringResource(R.string.host_ios)
                                HostTarget.ANDROID -> stringResource(R.string.host_android)
                            }
                        ),
                        fontSize = 10.sp,
                        color = skin.textMuted.copy(alpha = 0.75f)
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // There is one equal-width button per HostTarget entry, and tapping one calls
                    // onSelectHost. As with transport, the highlight follows state.hostTarget
                    // rather than the tap.
                    HostTarget.entries.forEach { target ->
                        val sel = target == hostTarget
                        Box(
                            Modifier
                                .weight(1f)
                                .height(32.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (sel) skin.accent else skin.keyFill)
                                .clickable { onSelectHost(target) },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = when (target) {
                                    HostTarget.WINDOWS -> stringResource(R.string.host_windows)
                                    HostTarget.MAC -> stringResource(R.string.host_mac)
                                    HostTarget.IOS -> stringResource(R.string.host_ios)
                                    HostTarget.ANDROID -> stringResource(R.string.host_android)
                                },
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (sel) skin.accentOn else skin.textPrimary,
                                maxLines = 1
                            )
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.status_host_warn),
                    fontSize = 10.sp,
                    color = skin.accent,
                    lineHeight = 14.sp
                )
            }

            // In WiFi mode a single connect button replaces all the Bluetooth actions.
            if (wifi) {
                SoftActionButton(
                    stringResource(R.string.status_connect_pc),
                    {
                        // The connect action reads the IP field's draft directly, so it does not
                        // wait for the debounced commit further down.
                        val raw = consoleHostIpDraft.trim()
                        val hasInline = raw.startsWith("pinger://", ignoreCase = true) ||
                            (raw.contains("ip=") && raw.contains("port="))
                        if (hasInline) {
                            onConnectPc(raw)
                        } else {
                            // A port draft that is not a number, such as an empty field, falls
                            // back to the stored port. For example, a draft of "8080" against a
                            // stored 9000 commits 8080 first.
                            val port = consoleHostPortDraft.trim().toIntOrNull() ?: state.consoleHostPort
                            // The port is committed before the IP, and both before onRegisterHid
                            // is called. The setter runs only when the value actually changes.
                            if (port != state.consoleHostPort) {
                                onSetConsoleHostPort(port)
                            }
                            onSetConsoleHostIp(raw)
                            onRegisterHid()
                        }
                    },
                    Modifier.fillMaxWidth()
                )
            } else {
                // Bluetooth: connect actions while idle, link controls while connected or connecting.
                val btConnecting = t.state == TransportConnectionState.CONNECTING
                // btConnectFlow is true for every state other than CONNECTING and CONNECTED,
                // meaning DISCONNECTED, READY_TO_PAIR, REGISTERING and ERROR.
                val btConnected = t.state == TransportConnectionState.CONNECTED
                val btConnectFlow = !btConnecting && !btConnected

                if (btConnectFlow) {
                    // This button is tagged with the coachTarget key "coach.hid".
                    SoftActionButton(
                        stringResource(R.string.status_register_hid),
                        onRegisterHid,
                        Modifier
                            .fillMaxWidth()
                            .coachTarget("coach.hid")
                    )
                    // This button is tagged "coach.discover". Its fourth argument is
                    // !canRefreshPairing, so it changes between the READY_TO_PAIR or REGISTERING
                    // states and the other idle states.
                    SoftActionButton(
                        stringResource(R.string.status_discoverable),
                        onDiscoverable,
                        Modifier
                            .fillMaxWidth()
                            .coachTarget("coach.discover"),
                        !canRefreshPairing
                    )
                    // Refresh and clear are added only while pairing is pending. Clear calls the
                    // plain onDisconnect callback.
                    if (canRefreshPairing) {
                        SoftActionButton(
                            stringResource(R.string.status_refresh),
                            onRefreshKeyboard,
                            Modifier.fillMaxWidth()
                        )
                        SoftActionButton(
                            stringResource(R.string.status_clear_keyboard),
                            onDisconnect,
                            Modifier.fillMaxWidth(),
                            true
                        )
                    }
                } else {
                    // While connecting or connected, this button uses onForceDisconnect, which
                    // falls back to onDisconnect when the caller does not supply it.
                    SoftActionButton(
                        stringResource(R.string.status_force_disconnect),
                        onForceDisconnect,
                        Modifier.fillMaxWidth()
                    )
                    // The fourth argument is true only when CONNECTED, so it differs between the
                    // connected and connecting states.
                    SoftActionButton(
                        stringResource(R.string.status_refresh),
                        onRefreshKeyboard,
                        Modifier.fillMaxWidth(),
                        t.state == TransportConnectionState.CONNECTED
                    )
                    SoftActionButton(
                        stringResource(R.string.status_discoverable),
                        onDiscoverable,
                        Modifier.fillMaxWidth()
                    )
                }
            }
            // The bonded-hosts list, host hints and adapter-name section appear only in Bluetooth
            // mode.
            if (!wifi) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(skin.textMuted.copy(alpha = 0.2f))
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.status_bonded_hosts),
                        color = skin.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // This text acts as a link that asks for the bonded list again. It is the only
                    // way to re-request the list after the one-time effect at the top has run.
                    Text(
                        text = stringResource(R.string.status_refresh),
                        color = skin.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { onRefreshBonded() }
                    )
                }
                Text(
                    text = when (hostTarget) {
                        // Mac and iOS share one hint text, and every other host gets the generic
                        // hint.
                        HostTarget.MAC, HostTarget.IOS -> stringResource(R.string.status_bonded_hint_apple)
                        else -> stringResource(R.string.status_bonded_hint)
                    },
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // For an empty list, Mac and iOS get a message that includes hostTarget.shortName.
                // Windows and Android get the generic no-bonded text.
                if (t.bondedHosts.isEmpty()) {
                    Text(
                        text = when (hostTarget) {
                            HostTarget.MAC, HostTarget.IOS ->
                                stringResource(R.string.status_bonded_empty, hostTarget.shortName)
                            else -> stringResource(R.string.status_no_bonded)
                        },
                        fontSize = 12.sp,
                        color = skin.textMuted,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // At most the first 10 bonded hosts are listed, and the rest are not shown.
                    val rememberedBondedHosts = t.bondedHosts.take(10)
                    rememberedBondedHosts.forEach { remembered ->
                        val connectingThis = t.state == TransportConnectionState.CONNECTING &&
                            t.hostAddress.equals(remembered.address, ignoreCase = true)
                        // Addresses are compared without regard to letter case. activeThis also
                        // covers the connecting case, which is why connectingThis is checked first
                        // in the colour and label switches.
                        val activeThis = t.hostAddress.equals(remembered.address, ignoreCase = true) &&
                            (
                                connectingThis ||
                                    t.state == TransportConnectionState.CONNECTED
                                )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(skin.keyFill.copy(alpha = 0.55f))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Names are cut to 14 characters, and the weight lets the name take
                            // whatever width the two buttons leave.
                            Text(
                                text = remembered.name.take(14),
                                color = skin.textPrimary,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            // The ignore button passes the host address to onBondedForget.
                            Box(
                                modifier = Modifier
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(skin.panelFill)
                                    .clickable { onBondedForget(remembered.address) }
                                    .padding(horizontal = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(R.string.status_ignore),
                                    color = skin.textMuted,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            // The connect button's background has three levels. It is faint while
                            // this host is connecting, full accent while it is the connected host,
                            // and near-full for every other host.
                            Box(
                                modifier = Modifier
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        when {
                                            connectingThis -> skin.accent.copy(alpha = 0.25f)
                                            // activeThis can only be true here in CONNECTED state,
                                            // because the connecting case was caught on the line
                                            // above.
                                            activeThis -> skin.accent
                                            else -> skin.accent.copy(alpha = 0.85f)
                                        }
                                    )
                                    .coachTarget("coach.connect")
                                    .clickable { onBondedConnect(remembered.address) }
                                    .padding(horizontal = 12.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The label follows the same order as the colour: connecting
                                // first, then connected, then the default connect text.
                                Text(
                                    text = when {
                                        // Every row is tagged "coach.connect", and every row calls
                                        // onBondedConnect with its own address, whatever its
                                        // current state.
                                        connectingThis -> stringResource(R.string.status_connecting_short)
                                        activeThis && t.state == TransportConnectionState.CONNECTED ->
                                            stringResource(R.string.status_connected_short)
                                        else -> stringResource(R.string.status_connect_keyboard)
                                    },
                                    color = skin.accentOn,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                // This gives one platform-specific hint for each HostTarget value, and the when is
                // exhaustive.
                Text(
                    text = when (hostTarget) {
                        HostTarget.WINDOWS -> stringResource(R.string.host_hint_windows)
                        HostTarget.MAC -> stringResource(R.string.host_hint_mac)
                        HostTarget.IOS -> stringResource(R.string.host_hint_ios)
                        HostTarget.ANDROID -> stringResource(R.string.host_hint_android)
                    },
                    fontSize = 10.sp,
                    color = skin.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (localBluetoothName != null) {
                    // Name highlighted when it is not a preferred one or renaming is blocked.
                    val nameOk = !t.renameBlocked && preferredBluetoothName
                    Text(
                        text = stringResource(R.string.status_host_search_name),
                        fontSize = 11.sp,
                        color = skin.textMuted
                    )
                    // The live adapter name is shown in the primary colour when nameOk is true and
                    // in the accent colour otherwise.
                    Text(
                        text = stringResource(R.string.status_scan_name_live, localBluetoothName),
                        fontSize = 15.sp,
                        color = if (nameOk) skin.textPrimary else skin.accent,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The hint text depends only on whether the name is preferred. Its colour also
                    // takes the rename-blocked flag into account through nameOk.
                    Text(
                        text = stringResource(
                            if (preferredBluetoothName) R.string.status_scan_hint_preferred
                            else R.string.status_scan_hint_system
                        ),
                        fontSize = 10.sp,
                        color = if (nameOk) skin.textMuted else skin.accent,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The rename button appears exactly when nameOk is false, that is when the
                    // name is not preferred or renaming is blocked.
                    if (!preferredBluetoothName || t.renameBlocked) {
                        SoftActionButton(
                            stringResource(R.string.status_open_bt_rename),
                            onRenameBluetooth,
                            Modifier.fillMaxWidth(),
                            true
                        )
                    }
                }
            }
            // This divider and everything below it are shown in both transport modes, so the
            // address fields can be edited even while Bluetooth is selected.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(skin.textMuted.copy(alpha = 0.2f))
            )
            Text(
                text = stringResource(R.string.status_pc_ip),
                color = skin.textMuted,
                fontSize = 11.sp
            )
            Text(
                text = stringResource(R.string.status_pc_ip_help),
                color = skin.textMuted.copy(alpha = 0.9f),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )
            // Each edit passes through WifiHostEndpoint.halfWidthDraft before it becomes the
            // draft. No other filtering is applied here, so link text is also accepted.
            BasicTextField(
                value = consoleHostIpDraft,
                onValueChange = { raw ->
                    consoleHostIpDraft = WifiHostEndpoint.halfWidthDraft(raw)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(skin.keyFill)
                    .onFocusChanged { consoleHostIpFocused = it.isFocused }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = skin.textPrimary, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(skin.accent),
                decorationBox = { inner ->
                    if (consoleHostIpDraft.isBlank()) {
                        // The placeholder is drawn only while the draft is blank, and it sits
                        // underneath the inner field content.
                        Text(
                            text = stringResource(R.string.status_pc_ip_hint),
                            color = skin.textMuted,
                            fontSize = 13.sp
                        )
                    }
                    inner()
                }
            )
            Text(
                text = stringResource(R.string.status_port),
                color = skin.textMuted,
                fontSize = 11.sp
            )
            // A port edit is normalised with halfWidthDraft, stripped to digits and cut to 5
            // characters. For example, "80a80" becomes "8080" and "123456" becomes "12345".
            BasicTextField(
                value = consoleHostPortDraft,
                onValueChange = { raw ->
                    consoleHostPortDraft = WifiHostEndpoint.halfWidthDraft(raw)
                        .filter { it.isDigit() }
                        .take(5)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(skin.keyFill)
                    .onFocusChanged { consoleHostPortFocused = it.isFocused }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = skin.textPrimary, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(skin.accent),
                decorationBox = { inner ->
                    if (consoleHostPortDraft.isBlank()) {
                        // This placeholder number is only shown text. It does not affect the
                        // fallback used when the port draft is empty.
                        Text(
                            text = "8766",
                            color = skin.textMuted,
                            fontSize = 13.sp
                        )
                    }
                    inner()
                }
            )
            // Commit the typed address after a short pause in editing.
            LaunchedEffect(consoleHostIpDraft) {
                // Each new draft value cancels the running effect and starts a new one. The commit
                // below therefore runs only after 600 ms with no further edits.
                delay(600L)
                val ip = consoleHostIpDraft.trim()
                if (ip.isNotBlank() && ip != state.consoleHostIp && !ip.startsWith("pinger://", ignoreCase = true) &&
                    !(ip.contains("ip=") && ip.contains("port="))) {
                    onSetConsoleHostIp(ip)
                }
            }
            // Commit the typed port after a short pause in editing.
            LaunchedEffect(consoleHostPortDraft) {
                delay(600L)
                // A draft that does not parse ends the effect without committing anything. The
                // range check rejects 0 and five-digit values above 65535, for example 70000.
                val port = consoleHostPortDraft.trim().toIntOrNull() ?: return@LaunchedEffect
                if (port in 1..65535 && port != state.consoleHostPort) {
                    onSetConsoleHostPort(port)
                }
            }
            // This sync line reports the key transport and the settings-sync channel together. Its
            // branches are checked in order, and the first match wins.
            Text(
                text = when {
                    // When both channels are connected, the text shows the committed port.
                    t.state == TransportConnectionState.CONNECTED &&
                        settingsSync.state == SettingsSyncState.CONNECTED ->
                        stringResource(R.string.status_sync_both, wifiPort)
                    // Only keys are connected: the settings-sync message is shown, or the
                    // not-connected text if that message is blank.
                    t.state == TransportConnectionState.CONNECTED ->
                        stringResource(
                            R.string.status_sync_keys_only,
                            if (settingsSync.message.isBlank()) stringResource(R.string.status_not_connected)
                            else settingsSync.message
                        )
                    settingsSync.state == SettingsSyncState.CONNECTED ->
                        stringResource(R.string.status_sync_settings_only)
                    // If either channel is connecting, the text names the IP draft, falling back
                    // to the stored IP when the draft is blank, together with the committed port.
                    settingsSync.state == SettingsSyncState.CONNECTING ||
                        t.state == TransportConnectionState.CONNECTING ->
                        stringResource(
                            R.string.status_wifi_connecting,
                            consoleHostIpDraft.ifBlank { state.consoleHostIp },
                            wifiPort
                        )
                    // The fill-in hint appears only when both the draft and the stored IP are
                    // blank.
                    consoleHostIpDraft.isBlank() && state.consoleHostIp.isBlank() ->
                        stringResource(R.string.status_fill_ip_hint)
                    // After that, the settings-sync message comes before the transport message,
                    // and the wait text is used only if both are blank.
                    settingsSync.message.isNotBlank() -> settingsSync.message
                    t.message.isNotBlank() -> t.message
                    else -> stringResource(R.string.status_wait_settings)
                },
                fontSize = 11.sp,
                color = skin.textMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // This spacer leaves a 12 dp gap at the bottom of the scrolling column.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/*
 * Renders the scrollable edit panel as one composable that reads a UiState snapshot and turns
 * every user action into a callback, without changing that state itself. Data flows one way: the
 * display toggles, skin pickers, language row and tiles read fields of state and report the
 * requested value or action upward, so nothing visibly changes until the caller supplies an
 * updated UiState. The only local state is whether the external-skins section is expanded. Colors
 * come from the LocalSkin composition local, and tile spacing comes from PanelTokens.
 */
/**
 * Most callbacks default to no-ops so callers can omit them. Only onEditLayout, onEditPreset,
 * onPairing, onSelectSkin, onShare and onImport must be supplied.
 */
@Composable
fun EditPanel(
    state: UiState,
    onEditLayout: () -> Unit,
    onEditPreset: () -> Unit,
    onPairing: () -> Unit,
    onSelectSkin: (ControllerSkin) -> Unit,
    onNamedSkinSelect: (String) -> Unit = {},
    onNamedSkinCopy: (String) -> Unit = {},
    onNamedSkinDelete: (String) -> Unit = {},
    onSkinHiddenChange: (ControllerSkin, Boolean) -> Unit = { _, _ -> },
    onSkinCopy: (ControllerSkin) -> Unit = {},
    onExternalSkinSelect: (String) -> Unit = {},
    onExternalSkinDelete: (String) -> Unit = {},
    onAddSkin: () -> Unit = {},
    onShowHiddenItemsChange: (Boolean) -> Unit = {},
    onShowKeyLabelsChange: (Boolean) -> Unit = {},
    onShowKeyIconsChange: (Boolean) -> Unit = {},
    onLocaleChange: (AppLocale) -> Unit = {},
    onFullKeyboard: () -> Unit = {},
    onTrackpad: () -> Unit = {},
    onPortraitIme: () -> Unit = {},
    onNumpad: () -> Unit = {},
    onToggleGamepad: () -> Unit = {},
    onOpenMic: () -> Unit = {},
    onMoreSettings: () -> Unit = {},
    onShare: () -> Unit,
    onImport: () -> Unit,
    onExportLayout: () -> Unit = {},
    onExportShortcuts: () -> Unit = {},
    onReplayGuide: () -> Unit = {},
) {
    // Read from the composition local, so every color here follows whatever skin tokens the
    // enclosing theme provides rather than anything in state.
    val tokens = LocalSkin.current
    // This is the named skin whose id equals activeNamedSkinId. It is null when that id is null or
    // matches no entry, for example an id left pointing at a deleted skin, and the displayed name
    // then falls back as below.
    val layout = state.namedSkins.firstOrNull { it.id == state.activeNamedSkinId }
    // Held with plain remember, so the section returns to collapsed whenever EditPanel leaves
    // composition or the activity is recreated.
    var skinMoreExpanded by remember { mutableStateOf(false) }
    // The whole panel scrolls as a single non-lazy column, so every section is composed at once
    // even when off screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.edit_title), color = tokens.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        // Top-row display toggles reflecting the current setting.
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick sends the negation of the current value; with showKeyLabels true the
            // callback receives false. The checked mark only moves once the caller passes back a
            // state with the new value.
            CaptionToggle(
                label = stringResource(R.string.edit_show_labels),
                checked = state.showKeyLabels,
                onClick = { onShowKeyLabelsChange(!state.showKeyLabels) },
            )
            CaptionToggle(
                label = stringResource(R.string.edit_show_icons),
                checked = state.showKeyIcons,
                onClick = { onShowKeyIconsChange(!state.showKeyIcons) },
            )
        }

        Spacer(Modifier.height(16.dp))
        // Skins header with a show/hide-hidden toggle; its wording flips with the current state.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.edit_skins), color = tokens.textMuted, fontSize = 11.sp)
            // The same negation pattern applies here: tapping while showHiddenItems is false
            // requests true, and the label switches to the hide wording only after state updates.
            Text(
                text = stringResource(
                    if (state.showHiddenItems) R.string.presets_hide_hidden else R.string.presets_show_hidden
                ),
                modifier = Modifier.clickable { onShowHiddenItemsChange(!state.showHiddenItems) },
                color = tokens.accent,
                fontSize = 11.sp,
            )
        }
        // Name of the currently active skin, shown muted since it is informational.
        Spacer(Modifier.height(4.dp))
        // An active external skin's name takes precedence over the named layout's; otherwise
        // the skin's localized title is shown.
        val chipName = state.externalSkin?.name ?: layout?.name
        // Fallback chain: an external skin named "Retro" shows "Retro" even if a named layout is
        // active. With no external skin, a named layout "Work" shows "Work". With neither, the
        // base skin's localized title is shown.
        val displayName = chipName ?: state.skin.localizedTitle()
        Text(displayName, color = tokens.textMuted, fontSize = 11.sp)

        // Skin picker grid; hidden skins are included according to state.showHiddenItems.
        Spacer(Modifier.height(8.dp))
        // The grid always receives the base skin, even while a named or external skin is active,
        // so it keeps knowing which base entry to mark.
        val activeSkinForGrid = state.skin
        // The base skin counts as active only when neither a named nor an external skin is selected.
        val isBaseSkinActive = state.activeNamedSkinId == null && state.externalSkin == null
        // Selection, hide and options events pass straight through to the caller's callbacks; the
        // grid filters hidden skins using hiddenSkinNames together with showHiddenItems.
        SkinPickerGrid(
            selected = activeSkinForGrid,
            selectable = isBaseSkinActive,
            hidden = state.hiddenSkinNames,
            showHidden = state.showHiddenItems,
            onSelect = onSelectSkin,
            onToggleHidden = onSkinHiddenChange,
            onCopy = onSkinCopy,
        )

        // Collapsible section listing external skins; collapsed by default.
        Spacer(Modifier.height(8.dp))
        // clip comes before clickable so the touch ripple follows the rounded corners. padding
        // comes after clickable so the vertical padding is also part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { skinMoreExpanded = !skinMoreExpanded }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(
                    if (skinMoreExpanded) R.string.edit_skin_more_hide else R.string.edit_skin_more
                ),
                color = tokens.accent,
                fontSize = 12.sp,
            )
            // The arrow points up while expanded and down while collapsed, mirroring the text
            // beside it.
            Text(
                text = if (skinMoreExpanded) "▴" else "▾",
                color = tokens.textMuted,
                fontSize = 12.sp,
            )
        }

        // Expanding with an empty externalSkins list shows nothing below the header, because the
        // inner check suppresses the whole block, including its title.
        if (skinMoreExpanded) {
            if (state.externalSkins.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.edit_external_skins), color = tokens.textMuted, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                // activeId is null when no external skin is applied, so no entry is marked active.
                ExternalSkinRow(
                    list = state.externalSkins,
                    s = state.externalSkin?.id,
                    onSelect = onExternalSkinSelect,
                    onDelete = onExternalSkinDelete,
                )
            }
        }

        // Unlike external skins, named skins ignore the expand flag and appear whenever at least
        // one exists.
        if (state.namedSkins.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.edit_named_skins), color = tokens.textMuted, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            NamedSkinRow(
                list = state.namedSkins,
                s = state.activeNamedSkinId,
                onSelect = onNamedSkinSelect,
                onCopy = onNamedSkinCopy,
                onDelete = onNamedSkinDelete,
            )
        }

        Spacer(Modifier.height(12.dp))
        SoftActionButton(
            label = stringResource(R.string.edit_import_skin),
            onClick = onAddSkin,
            modifier = Modifier.fillMaxWidth(),
            outlined = true,
        )

        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.edit_language), color = tokens.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // The current locale is passed so the row can mark it, and a choice is reported through
        // onLocaleChange, not applied here.
        LanguageRow(state.locale, onLocaleChange)

        Spacer(Modifier.height(16.dp))
        // Standalone-utility shortcuts.
        Text(stringResource(R.string.edit_standalone), color = tokens.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // Tiles are laid out as rows of two, and weight(1f) on each splits the row width evenly
        // after the column gap.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.tileRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                // The full-keyboard tile and the shortcuts tile below share the Keyboard icon and
                // differ only in label.
                EditTile(Modifier.weight(1f), Icons.Outlined.Keyboard, stringResource(R.string.edit_full_keyboard), onFullKeyboard)
                EditTile(Modifier.weight(1f), Icons.Outlined.TouchApp, stringResource(R.string.edit_trackpad), onTrackpad)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                EditTile(Modifier.weight(1f), Icons.Outlined.Smartphone, stringResource(R.string.edit_portrait_ime), onPortraitIme)
                EditTile(Modifier.weight(1f), Icons.Outlined.Calculate, stringResource(R.string.edit_numpad), onNumpad)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                EditTile(Modifier.weight(1f), Icons.Outlined.SportsEsports, stringResource(R.string.edit_ps5), onToggleGamepad)
                EditTile(Modifier.weight(1f), Icons.Outlined.Mic, stringResource(R.string.mic_to_pc), onOpenMic)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.edit_detail_section), color = tokens.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // 2-column tile grid, rendered as rows of two tiles.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.tileRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                // The layout tile calls onEditLayout and the shortcuts tile calls onEditPreset, so
                // the preset callback is the one behind the shortcuts label.
                EditTile(Modifier.weight(1f), Icons.Outlined.GridView, stringResource(R.string.edit_layout), onEditLayout)
                EditTile(Modifier.weight(1f), Icons.Outlined.Keyboard, stringResource(R.string.edit_shortcuts), onEditPreset)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
                EditTile(Modifier.weight(1f), Icons.Outlined.Bluetooth, stringResource(R.string.edit_pairing), onPairing)
                EditTile(Modifier.weight(1f), Icons.Outlined.Settings, stringResource(R.string.edit_more_settings), onMoreSettings)
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PanelTokens.tileColGap), verticalAlignment = Alignment.Top) {
            // Import and export share one icon. The export tile calls onShare, which is separate
            // from the layout and shortcut export buttons below.
            EditTile(Modifier.weight(1f), Icons.Outlined.ImportExport, stringResource(R.string.edit_import), onImport)
            EditTile(Modifier.weight(1f), Icons.Outlined.ImportExport, stringResource(R.string.edit_export), onShare)
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // outlined is fixed to true, so both export buttons sit on the key fill; they are always
            // tappable, regardless of whether a layout or preset exists.
            SoftActionButton(
                label = stringResource(R.string.edit_export_layout),
                onClick = onExportLayout,
                modifier = Modifier.weight(1f),
                outlined = true,
            )
            SoftActionButton(
                label = stringResource(R.string.edit_export_shortcuts),
                onClick = onExportShortcuts,
                modifier = Modifier.weight(1f),
                outlined = true,
            )
        }

        Spacer(Modifier.height(14.dp))
        // This button spans the full width, unlike the paired buttons above, and only forwards the
        // tap to onReplayGuide.
        SoftActionButton(
            label = stringResource(R.string.guide_replay),
            onClick = onReplayGuide,
            modifier = Modifier.fillMaxWidth(),
            outlined = true,
        )

        Spacer(Modifier.height(18.dp))
        // AboutBlock takes no arguments, so it reads nothing from state and always closes the
        // scrolled column.
        AboutBlock()
    }
}

/*
 * Supplies the pieces of a controller settings panel: small helpers that read or flip the
 * edit-panel flag, helpers that toggle display options, and an about card. The edit-panel flag
 * lives in a caller-owned MutableState. The display toggles never change UiState themselves; they
 * pass the inverted flag to a callback. AboutBlock draws the card using colors from the current
 * skin.
 */
/**
 * Reads through MutableState, so a composable that calls this recomposes when the flag changes.
 */
private fun isEditPanelOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the state is what makes its readers recompose.
 */
private fun setEditPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Computes the opposite of the current flag and hands it to onChange, so the caller applies the
 * update. For example, showKeyLabels true leads to onChange(false).
 */
private fun toggleKeyLabels(onChange: (Boolean) -> Unit, state: UiState) {
    onChange(!state.showKeyLabels)
}

private fun toggleKeyIcons(onChange: (Boolean) -> Unit, state: UiState) {
    onChange(!state.showKeyIcons)
}

private fun toggleHiddenItems(onChange: (Boolean) -> Unit, state: UiState) {
    onChange(!state.showHiddenItems)
}

@Composable
private fun AboutBlock() {
    // Colors come from the active skin, so the card follows theme changes.
    val tokens = LocalSkin.current
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tokens.keyFill)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.about_title) + stringResource(R.string.about_version, "1.0.5beta"),
            color = tokens.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.about_site),
            modifier = Modifier.clickable { uriHandler.openUri("https://www.maker-site.example/pinger") },
            color = tokens.accent,
            fontSize = 12.sp,
        )
        Text(
            text = stringResource(R.string.about_github),
            modifier = Modifier.clickable { uriHandler.openUri("https://github.com/example-dev/pinger") },
            color = tokens.accent,
            fontSize = 12.sp,
        )
        Text(
            text = stringResource(R.string.about_author),
            color = tokens.textMuted,
            fontSize = 12.sp,
        )
        Text(stringResource(R.string.about_license), color = tokens.textMuted, fontSize = 11.sp)
    }
}

/*
 * Draws a horizontally scrolling row of cards, one per external skin record, and highlights the
 * card whose id equals s. A tap clears any shown delete label and reports the card's id through
 * onSelect. A long press toggles a delete label on that card, and tapping the label reports the id
 * through onDelete. Only one id is held in the remembered state, so at most one card shows its
 * label at a time. The row never removes records itself.
 */
/**
 * onDelete defaults to a no-op, so when a caller omits it, tapping the label only hides it again.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ExternalSkinRow(
    list: List<ExternalSkinRecord>,
    s: String?,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit = {},
) {
    // Colours come from the current skin tokens, so the cards restyle whenever LocalSkin changes.
    val tokens = LocalSkin.current
    // Id of the card whose delete action is shown (long-press toggles it, a tap hides it).
    var deletingId by remember { mutableStateOf<String?>(null) }
    // horizontalScroll lets the cards run past the screen width, and the remembered scroll state
    // keeps the position across recompositions.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cards appear in list order, and every check compares by id, so two records with the same
        // id highlight and toggle together.
        for (record in list) {
            // record.id is a non-null String, so a null s selects no card.
            val isSelected = s == record.id
            val isDeleting = deletingId == record.id
            // Clip comes before background so the fill is rounded, and the click handler comes
            // before padding so the padded area also responds; for example, a long press on card A
            // sets deletingId to A, and a second long press sets it back to null.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) tokens.accent.copy(alpha = 0.18f) else tokens.keyFill)
                    .combinedClickable(
                        onClick = {
                            deletingId = null
                            onSelect(record.id)
                        },
                        onLongClick = {
                            deletingId = if (deletingId == record.id) null else record.id
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = record.name,
                    color = if (isSelected) tokens.accent else tokens.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // A blank author, whether empty or whitespace only, adds no second line.
                if (record.author.isNotBlank()) {
                    Text(
                        text = record.author,
                        color = tokens.textMuted,
                        fontSize = 10.sp,
                    )
                }
                if (isDeleting) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.edit_skin_delete),
                        color = Color(0xFFFF8A80),
                        fontSize = 10.sp,
                        modifier = Modifier.clickable {
                            // The label hides right after reporting, but the card stays until the
                            // caller's list no longer holds that id.
                            onDelete(record.id)
                            deletingId = null
                        },
                    )
                }
            }
        }
    }
}

/*
 * Draws a sideways-scrolling strip of chips, one per NamedSkinLayout, coloured from the current
 * skin. Tapping a chip reports its id through onSelect. A long press toggles a small copy and
 * delete row under that chip, and those labels report the id through onCopy or onDelete. The only
 * local state is rowOpenName, so at most one chip shows its actions at a time, and every action
 * clears it before calling out.
 */
// ---------------------------------------------------------------------------
// Named skin row helpers
// ---------------------------------------------------------------------------

/** Horizontal scrollable strip of named-skin chips with long-press actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NamedSkinRow(
    list: List<NamedSkinLayout>,
    s: String?,
    onSelect: (String) -> Unit,
    onCopy: (String) -> Unit = {},
    onDelete: (String) -> Unit = {},
) {
    // Every colour below is read from this skin, so the chips recompose when a different skin is
    // provided.
    val skin = LocalSkin.current
    // Holds the id, not the display name, of the chip whose actions are open, or null when none
    // is. Because it is a single value, opening one chip closes any other. remember keeps it
    // across recompositions only while this row stays in composition.
    var rowOpenName by remember { mutableStateOf<String?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty list gives an empty row. Chips that share an id are selected and opened
        // together, because every check compares ids.
        list.forEach { layout ->
            val selected = layout.id == s
            val rowOpen = rowOpenName == layout.id
                    // clip comes before background so the fill follows the rounded corners.
                    // combinedClickable comes before padding so the padded area also takes
                    // touches.
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) {
                                    // A selected chip is filled with the accent at 18% alpha, and
                                    // its label uses the full accent.
                                    skin.accent.copy(alpha = 0.18f)
                                } else {
                                    skin.keyFill
                                },
                            )
                            .combinedClickable(
                                onClick = {
                                    rowOpenName = null
                                    onSelect(layout.id)
                                },
                                onLongClick = {
                                    rowOpenName =
                                        if (rowOpenName == layout.id) {
                                            // Long-pressing the open chip again closes it. For
                                            // example, if "a" is open, a long press on "a" gives
                                            // null.
                                            null
                                        } else {
                                            // Long-pressing another chip moves the open state to
                                            // it. For example, with "a" open, a long press on "b"
                                            // gives "b".
                                            layout.id
                                        }
                                },
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = layout.name,
                            color = if (selected) skin.accent else skin.textPrimary,
                            fontSize = 12.sp,
                            fontWeight =
                                if (selected) {
                                    FontWeight.SemiBold
                                } else {
                                    FontWeight.Normal
                                },
                        )
                        // The action row exists only for the open chip, and the spacer separates
                        // it from the name.
                        if (rowOpen) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(text = stringResource(R.string.edit_skin_copy),modifier = Modifier.clickable {
                            // Clears the open state before the callback, so the row is closed
                            // whatever onCopy does to the list.
                            rowOpenName = null
                            onCopy(layout.id)
                        },
                                    color = skin.accent,
                                    fontSize = 10.sp,
                                )
                                // The delete label uses a fixed red instead of a skin colour, so
                                // it looks the same in every skin.
                                Text(text = stringResource(R.string.edit_skin_delete),modifier = Modifier.clickable {
                            // Clears the open state before onDelete, so the state never keeps the
                            // id of a layout that may be removed.
                            rowOpenName = null
                            onDelete(layout.id)
                        },
                                    color = Color(0xFFFF8A80),
                                    fontSize = 10.sp,
                                )
                            }
                        }
                    }
        }
    }
}

/*
 * Two stateless chip composables for a settings panel: a locale picker row and a caption on/off
 * chip. Both take colors from LocalSkin, and the caller owns the selected locale or checked flag,
 * updating it in the callback so the chips recompose. The active state shows as an accent-tinted
 * background with accent text.
 */
// One chip per available locale; the selected one is highlighted.
@Composable
private fun LanguageRow(
    locale: AppLocale,
    onLocaleChange: (AppLocale) -> Unit,
) {
    val tokens = LocalSkin.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow AppLocale.entries declaration order, so a new enum entry adds a chip here
        // with no other change.
        for (option in AppLocale.entries) {
            // Tapping the already active chip still calls onLocaleChange with the same value.
            val active = option == locale
            Text(
                option.label,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (active) tokens.accent.copy(alpha = 0.18f) else tokens.keyFill)
                    .clickable { onLocaleChange(option) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = if (active) tokens.accent else tokens.textPrimary,
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

// Text chip that shows a check mark in front of the label while enabled.
@Composable
private fun CaptionToggle(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalSkin.current
    // Clip comes before background and clickable so the tint and ripple keep the rounded shape,
    // and the padding inside clickable makes the whole chip tappable; the added check mark widens
    // the chip while checked.
    Text(
        if (checked) "\u2713 $label" else label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (checked) tokens.accent.copy(alpha = 0.16f) else tokens.keyFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (checked) tokens.accent else tokens.textMuted,
        fontSize = 11.sp,
    )
}

/*
 * Holds a nullable preview state with helpers that read, toggle and clear it, and draws two
 * tappable Compose widgets in the current skin's colors. The preview state is the skin whose
 * preview is open, or null when none is. Selecting a skin or toggling a favorite always sets it
 * back to null. The widgets take their colors from LocalSkin.current. The plain setters at the end
 * only write the given value into their state.
 */
private fun previewSkin(state: MutableState<ControllerSkin?>): ControllerSkin? {
    return state.value
}

/**
 * The description is the label, a space, then the skin's code, so screen readers hear both.
 */
private fun describeSkin(label: String, skin: ControllerSkin, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "${label} ${skin.code}"
}

// Closes the preview before selecting the skin.
private fun selectSkin(onSelect: (ControllerSkin) -> Unit, skin: ControllerSkin, state: MutableState<ControllerSkin?>) {
    state.value = null
    onSelect(skin)
}

// Opens the preview for the skin, or closes it when it is already shown.
private fun togglePreview(skin: ControllerSkin, state: MutableState<ControllerSkin?>) {
    // Equality on ControllerSkin decides this: the first tap on a skin stores it, and a second tap
    // on an equal skin stores null.
    state.value = if (previewSkin(state) == skin) null else skin
}

/**
 * The callback gets the inverted flag, so the new value (true becomes false) and runs before the
 * preview closes, unlike selectSkin.
 */
private fun toggleFavorite(onToggleFavorite: (ControllerSkin, Boolean) -> Unit, skin: ControllerSkin, isFavorite: Boolean, state: MutableState<ControllerSkin?>) {
    onToggleFavorite(skin, !isFavorite)
    state.value = null
}

@Composable
private fun EditTile(
    modifier: Modifier = Modifier,
    icon: ImageVector, label: String,
    onClick: () -> Unit,
) {
    val tokens = LocalSkin.current
    Row(
        modifier = modifier
            .height(PanelTokens.tileHeight)
            .clip(RoundedCornerShape(18.dp))
            .background(tokens.keyFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no description because the label next to it already names the tile.
        Icon(icon, contentDescription = null, tint = tokens.accent)
        Text(
            label,
            color = tokens.textPrimary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SoftActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
) {
    val tokens = LocalSkin.current
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (outlined) tokens.keyFill else tokens.accent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (outlined) tokens.textPrimary else tokens.accentOn,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
        )
    }
}

private fun sheetOverlayValue(state: State<Float>): Float {
    return state.value
}

/**
 * This setter is internal, unlike the private ones. Passing null clears the pair.
 */
internal fun setPresetPair(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
    state.value = pair
}

/**
 * A null savedPreset leaves no preset name.
 */
private fun setPresetName(state: MutableState<String?>, savedPreset: String?) {
    state.value = savedPreset
}

private fun setPresetSelection(state: MutableState<String>, preset: String) {
    state.value = preset
}

private fun setStatusText(state: MutableState<String>, text: String) {
    state.value = text
}

/*
 * Private helpers write a string or skin into a Compose MutableState, or read a Float State, so
 * composables reading that state recompose after each write.
 */
private fun statusPanelSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun externalSkinRowSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun namedSkinRowSetText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun skinPickerGridSetSkin(value: MutableState<ControllerSkin>, setter: ControllerSkin) { value.value = setter }

/**
 * Reading value during composition subscribes the caller to later changes of that Float.
 */
private fun skinPickerGridReadFloat(state: State<Float>): Float = state.value

/*
 * Draws a row of controller skins as small gradient circles with labels, taking colours from the
 * current skin tokens and each chip's preview from SkinCatalog. Selecting, hiding and copying are
 * only reported through callbacks, so the caller owns `selected` and `hidden` and must pass new
 * values for the row to change. The only local state is which chip has its actions open, and
 * tapping a chip or an action closes them. Hidden skins are matched by enum name.
 */
// Row of skin chips; a long press on a chip shows its copy and hide actions.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SkinPickerGrid(
    selected: ControllerSkin,
    selectable: Boolean = true,
    hidden: Set<String> = emptySet(),
    showHidden: Boolean = false,
    onSelect: (ControllerSkin) -> Unit,
    onToggleHidden: (ControllerSkin, Boolean) -> Unit = { _, _ -> },
    onCopy: (ControllerSkin) -> Unit = {}
) {
    val tokens = LocalSkin.current
    // VIBE is always left out, even when showHidden is true. Other skins named in `hidden` are
    // dropped unless showHidden is true.
    val skins = ControllerSkin.entries
        .filter { it != ControllerSkin.VIBE }
        .filter { showHidden || it.name !in hidden }
    // Holds at most one skin, so long-pressing a second chip moves the actions to it. It is
    // remembered without keys, so it survives recomposition.
    var manageFor by remember { mutableStateOf<ControllerSkin?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        skins.forEach { skin ->
            val preview = SkinCatalog.of(skin)
            // When selectable is false, no chip counts as selected, so none gets the ring, check,
            // accent text or enlargement.
            val isSel = selectable && skin == selected
            // Comes from `hidden` alone, so a hidden skin shown through showHidden still gets the
            // dot suffix and the unhide action.
            val isHidden = skin.name in hidden
            val managing = manageFor == skin
            val label = skin.localizedTitle()
            // Animates toward 1.06 on selection, so a 32dp chip draws at about 33.9dp. Scale only
            // affects drawing, so neighbouring chips do not move.
            val scale by animateFloatAsState(
                targetValue = if (isSel) 1.06f else 1f,
                label = "skinChip"
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        // Screen readers read the localized title here. The check icon has a null
                        // description.
                        contentDescription = label
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Modifier order matters here. The ring is drawn around the full 32dp, then the
                // 2dp padding shrinks the clip, the gradient and the click target to a 28dp inner
                // circle. A tap selects the skin and closes any open actions.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .scale(scale)
                        .border(
                            if (isSel) 1.5.dp else 0.dp,
                            if (isSel) tokens.accent else Color.Transparent,
                            CircleShape
                        )
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    preview.bgTop,
                                    preview.bgBottom
                                )
                            )
                        )
                        .combinedClickable(
                            onClick = {
                                onSelect(skin)
                                manageFor = null
                            },
                            onLongClick = { manageFor = skin }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Tinted with the chip's own preview accent rather than the current tokens, so
                    // it sits against that skin's gradient.
                    if (isSel) {
                        Icon(
                            imageVector = Icons.Outlined.Check,
                            contentDescription = null,
                            tint = preview.accent,
                            modifier = Modifier.size(12.dp)
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                // Three middle dots mark a hidden skin. With one line and an ellipsis, a long
                // label can push the dots out of view.
                Text(
                    text = label + if (isHidden) "\u00b7\u00b7\u00b7" else "",
                    color = if (isSel) tokens.accent else tokens.textMuted,
                    fontSize = 8.sp,
                    fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Only the long-pressed chip grows these action lines. Top alignment keeps the
                // other chips level.
                if (managing) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = stringResource(R.string.edit_skin_copy),
                        color = tokens.accent,
                        fontSize = 8.sp,
                        maxLines = 1,
                        modifier = Modifier.clickable {
                            // Reports a copy request without changing the selection.
                            onCopy(skin)
                            manageFor = null
                        }
                    )
                    Text(
                        text = stringResource(if (isHidden) R.string.edit_skin_unhide else R.string.edit_skin_hide),
                        color = tokens.textMuted,
                        fontSize = 8.sp,
                        maxLines = 1,
                        modifier = Modifier.clickable {
                            // Passes the wanted state, true to hide and false to unhide. If
                            // showHidden is false, a hidden chip leaves the row once the caller
                            // updates `hidden`.
                            onToggleHidden(skin, !isHidden)
                            manageFor = null
                        }
                    )
                }
            }
        }
    }
}
