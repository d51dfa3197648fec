/*
 * Keeps a UiState and the edit-sheet callbacks given at construction, and when invoked inside
 * composition draws EditPanel with them. Ten actions that open another screen or mode are wrapped:
 * edit layout, edit preset, full keyboard, trackpad, portrait IME, calc numpad, gamepad toggle,
 * mic, more settings and replay guide. In each wrapper the action runs first and onDismiss second.
 * All other callbacks go through unchanged. onDismiss itself is never handed to EditPanel; it is
 * reached only through those wrappers.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.runtime.Composable
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.ui.theme.ControllerSkin

/**
 * Content of the edit sheet. Actions that leave the sheet for another screen
 * also close the sheet via [onDismiss].
 */
internal class ControllerSheetOverlayLambda7(
    private val state: UiState,
    private val onEditLayout: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onEditPreset: () -> Unit,
    private val onOpenStatus: () -> Unit,
    private val onSelectSkin: (ControllerSkin) -> Unit,
    private val onSelectNamedSkin: (String) -> Unit,
    private val onDuplicateNamedSkin: (String) -> Unit,
    private val onDeleteNamedSkin: (String) -> Unit,
    private val onHideBuiltinSkin: (ControllerSkin, Boolean) -> Unit,
    private val onCopyBuiltinSkin: (ControllerSkin) -> Unit,
    private val onSelectExternalSkin: (String) -> Unit,
    private val onDeleteExternalSkin: (String) -> Unit,
    private val onImportSkin: () -> Unit,
    private val onToggleShowHidden: (Boolean) -> Unit,
    private val onToggleShowKeyLabels: (Boolean) -> Unit,
    private val onToggleShowKeyIcons: (Boolean) -> Unit,
    private val onSelectLocale: (AppLocale) -> Unit,
    private val onOpenFullKeyboard: () -> Unit,
    private val onOpenTrackpad: () -> Unit,
    private val onOpenPortraitIme: () -> Unit,
    private val onOpenCalcNumpad: () -> Unit,
    private val onToggleGamepad: () -> Unit,
    private val onOpenMic: () -> Unit,
    private val onOpenMoreSettings: () -> Unit,
    private val onShare: () -> Unit,
    private val onImport: () -> Unit,
    private val onExportLayout: () -> Unit,
    private val onExportShortcuts: () -> Unit,
    private val onReplayGuide: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Each wrapper calls the action before onDismiss, so the action runs while the sheet is
        // still shown. onOpenStatus and the skin, toggle, locale, share, import and export
        // callbacks are not paired with onDismiss here, so this class closes nothing for them.
        com.galvidex.mobile.ui.panels.EditPanel(
            state = state,
            onEditLayout = {
                onEditLayout()
                onDismiss()
            },
            onEditPreset = {
                onEditPreset()
                onDismiss()
            },
            onOpenStatus = onOpenStatus,
            onSelectSkin = onSelectSkin,
            onSelectNamedSkin = onSelectNamedSkin,
            onDuplicateNamedSkin = onDuplicateNamedSkin,
            onDeleteNamedSkin = onDeleteNamedSkin,
            onHideBuiltinSkin = onHideBuiltinSkin,
            onCopyBuiltinSkin = onCopyBuiltinSkin,
            onSelectExternalSkin = onSelectExternalSkin,
            onDeleteExternalSkin = onDeleteExternalSkin,
            onImportSkin = onImportSkin,
            onToggleShowHidden = onToggleShowHidden,
            onToggleShowKeyLabels = onToggleShowKeyLabels,
            onToggleShowKeyIcons = onToggleShowKeyIcons,
            onSelectLocale = onSelectLocale,
            onOpenFullKeyboard = {
                onOpenFullKeyboard()
                onDismiss()
            },
            onOpenTrackpad = {
                onOpenTrackpad()
                onDismiss()
            },
            onOpenPortraitIme = {
                onOpenPortraitIme()
                onDismiss()
            },
            onOpenCalcNumpad = {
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
            onOpenMoreSettings = {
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
            }
        )
    }
}
