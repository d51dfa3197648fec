/*
 * Bundles preset callbacks with a UiState and draws them through PresetsPanel using a composable
 * invoke operator, so an instance can be called like a function inside a composition.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.runtime.Composable
import com.galvidex.mobile.UiState

// Presets content of the controller sheet overlay, holding the callbacks it was created with.
internal class ControllerSheetOverlayPresets(
    val state: UiState,
    val onSelectPreset: (String) -> Unit,
    val onDismiss: () -> Unit,
    val onDuplicatePreset: (String) -> Unit,
    val onDeletePreset: (String) -> Unit,
    val onHidePreset: (String, Boolean) -> Unit,
    val onToggleShowHidden: (Boolean) -> Unit,
    val onCreatePreset: () -> Unit,
    val onRenamePreset: (String, String) -> Unit,
    val onImportPreset: () -> Unit,
    val onExportPreset: () -> Unit,
)

@Composable
internal operator fun ControllerSheetOverlayPresets.invoke() {
    /**
     * Selecting a preset runs onSelectPreset and then onDismiss, so picking one also closes the
     * overlay; every other callback is passed through unchanged.
     */
    PresetsPanel(
        state = state,
        onSelectPreset = {
            onSelectPreset(it)
            onDismiss()
        },
        onDuplicatePreset = onDuplicatePreset,
        onDeletePreset = onDeletePreset,
        onHidePreset = onHidePreset,
        onToggleShowHidden = onToggleShowHidden,
        onCreatePreset = onCreatePreset,
        onRenamePreset = onRenamePreset,
        onImportPreset = onImportPreset,
        onExportPreset = onExportPreset,
    )
}
