/*
 * Shows the presets from the UI state's catalog as a scrolling list of rows, with a header link
 * that shows or hides hidden presets and links for new, import and export. Tapping a row selects
 * that preset. A long press opens inline actions for that row only. The panel never changes
 * presets itself: every change goes out through a callback, and the list redraws from whatever
 * state the caller passes back. Two pieces of local state drive the interaction: the id of the row
 * whose actions are open, and the id and name of the preset being renamed, which opens the rename
 * dialog.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.ui.localizedPresetName
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens

// ── Presets panel ───────────────────────────────────────────────────────────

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
