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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.ui.insets.rememberPadSafeInsets
import com.galvidex.mobile.ui.onboarding.coachTarget
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens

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
    val progress by animateFloatAsState(
        targetValue = 1f,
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
        val inset = maxWidth * 0.016f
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
                val width = minOf(maxWidth * 0.49f, PanelTokens.maxPresets)
                val gutterModifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = leftPad)
                    .width(width)
                    .fillMaxHeight(0.93f)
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
                val width = minOf(maxWidth * 0.5f, PanelTokens.maxStatus)
                val gutterModifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = rightPad)
                    .width(width)
                    .fillMaxHeight(0.93f)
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
                    .fillMaxWidth(fraction = 0.97f)
                    .fillMaxHeight(0.71f)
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
