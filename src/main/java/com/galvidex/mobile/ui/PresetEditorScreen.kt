/*
 * Hosts the shortcut editor for the active preset. PresetEditorScreen derives the list of editable
 * controls from the layout once per layout, then shows a header, the preset name row, the key map,
 * a tab strip and one of three tabs. The single-key tab builds its rows through BindingRowItem,
 * and every edit passes through bindingActions so that all three actions are resent together.
 * ComboTab keeps its own modifier and target picks. The macro tab combines MacroEditorItem with a
 * copy and paste helper. ChoiceChip is the selectable chip used for the combo picks.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ComboBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.WidgetKind
import com.galvidex.mobile.preset.clickControlId
import com.galvidex.mobile.preset.crossArmControlIds
import com.galvidex.mobile.preset.hasClickBinding
import com.galvidex.mobile.ui.theme.LocalSkin

/**
 * Shortcut editor of the active preset: single keys (a binding per control of the layout), combos
 * (a modifier key held with a target key) and macros, with the preset's name, restore, import and
 * export on top. Every change goes out through the callbacks; the screen keeps only the tab, the
 * highlighted control and the drafts being typed.
 */
@Composable
fun PresetEditorScreen(
    state: UiState,
    onBack: () -> Unit,
    onUpdateBinding: (ControlId, KeyAction?, KeyAction?, KeyAction?) -> Unit,
    onRenameBindingLabel: (ControlId, String, Boolean) -> Unit,
    onAssignMacro: (ControlId, String?) -> Unit,
    onSaveMacro: (MacroDef) -> Unit,
    onDeleteMacro: (String) -> Unit,
    onSaveCombo: (ControlId, ControlId, KeyAction, KeyAction?) -> Unit,
    onDeleteCombo: (ControlId, ControlId) -> Unit,
    onRestoreBuiltins: () -> Unit,
    onRenamePreset: (String) -> Unit,
    onImportSharePack: () -> Unit,
    onExportSharePack: () -> Unit,
) {
    val skin = LocalSkin.current
    val res = LocalContext.current.resources
    val preset = state.activePreset
    val templates = rememberLocalizedActionTemplates()
    // The tab choice is not keyed on anything, so it survives preset and layout changes.
    var tab by remember { mutableStateOf(ShortcutEditorTab.SINGLE) }
    // The state object itself is shared: the key map reads and sets it, and BindingRowItem
    // receives it to decide which row to highlight.
    val highlightId = remember { mutableStateOf<ControlId?>(null) }
    // Controls of the layout in stacking order: a cross well gives its four arms, a knob or stick
    // also its click control.
    val controls = remember(state.layout) {
        // Cross skip slots are dropped, and the rest are ordered by zIndex before being expanded
        // into control ids.
        state.layout.enabledSlots()
            .filter { it.widgetKind != WidgetKind.CROSS_SKIP }
            .sortedBy { it.zIndex }
            .flatMap { s ->
                val own = if (s.widgetKind == WidgetKind.CROSS_WELL) crossArmControlIds(s.controlId) else listOf(s.controlId)
                // A click control is appended only when it differs from the slot's own id. For
                // example, a knob whose click id is different yields [knob, click].
                if (s.hasClickBinding() && s.clickControlId() != s.controlId) own + s.clickControlId() else own
            }
            .distinct()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(skin.bgTop, skin.bgBottom)))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { BackLabel(skin) }
            Text(
                stringResource(R.string.shortcut_editor_title),
                color = skin.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Import and export sit before the preset check, so they stay available even when
            // there is no active preset.
            TextButton(onClick = onImportSharePack) { Text(stringResource(R.string.shortcut_import)) }
            TextButton(onClick = onExportSharePack) { Text(stringResource(R.string.shortcut_export)) }
        }
        if (preset == null) {
            Text(stringResource(R.string.shortcut_no_preset), color = skin.textMuted, fontSize = 13.sp)
            // Without a preset, the Column stops here, and neither the name row nor the tabs are
            // composed.
            return@Column
        }
        // The draft is keyed on both id and name, so switching presets or an external rename
        // resets the field.
        var name by remember(preset.id, preset.name) { mutableStateOf(preset.name) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { onRenamePreset(name.trim()) }) { Text(stringResource(R.string.shortcut_save)) }
            TextButton(onClick = onRestoreBuiltins) { Text(stringResource(R.string.shortcut_reset_builtin)) }
        }
        // The pad map: a tapped control's badge highlights its row in the single-key list.
        ShortcutKeyMap(state, highlightId.value, onSelect = { highlightId.value = it })
        // The three tabs are text chips; the selected one uses the accent fill and the accentOn
        // text colour.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                ShortcutEditorTab.SINGLE to R.string.shortcut_tab_single,
                ShortcutEditorTab.COMBO to R.string.shortcut_tab_combo,
                ShortcutEditorTab.MACRO to R.string.shortcut_tab_macro,
            ).forEach { (t, label) ->
                Text(
                    stringResource(label),
                    color = if (tab == t) skin.accentOn else skin.textMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (tab == t) skin.accent else skin.keyFill)
                        .clickable { tab = t }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        when (tab) {
            ShortcutEditorTab.SINGLE -> {
                // Rebuilt on every recomposition. Arm and click ids that are not a slot's own
                // controlId have no entry, and when two slots share an id, associateBy keeps the
                // last one.
                val slotById = state.layout.enabledSlots().associateBy { it.controlId }
                val item = BindingRowItem(
                    items = controls,
                    slotById = slotById,
                    preset = preset,
                    templates = templates,
                    state = state,
                    res = res,
                    onUpdateBinding = { cid, binding, index, value ->
                        val (a, n, c) = bindingActions(binding, index, value)
                        onUpdateBinding(cid, a, n, c)
                    },
                    onRenameLabel = { cid, label, target -> onRenameBindingLabel(target ?: cid, label, false) },
                    onAssignMacro = { cid, macro -> onAssignMacro(cid, macro?.id) },
                    highlightId = highlightId,
                )
                // The empty message shows above the list, which then has no items.
                if (controls.isEmpty()) Text(stringResource(R.string.shortcut_empty), color = skin.textMuted, fontSize = 13.sp)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(controls.size) { index -> item(this, index) }
                }
            }
            ShortcutEditorTab.COMBO -> ComboTab(
                combos = preset.combos,
                controls = controls,
                onSaveCombo = onSaveCombo,
                onDeleteCombo = onDeleteCombo,
            )
            ShortcutEditorTab.MACRO -> {
                // These strings are resolved here because stringResource can be called only during
                // composition, not from the click handlers that use them.
                val newMacroName = stringResource(R.string.shortcut_new_macro_name)
                val copyLabel = stringResource(R.string.key_copy)
                val pasteLabel = stringResource(R.string.key_paste)
                val macroItem = MacroEditorItem(preset.macros, templates, onSaveMacro) { onDeleteMacro(it.id) }
                val copyPaste = CopyPasteMacroItem(onSaveMacro, newMacroName, copyLabel, pasteLabel)
                Text(stringResource(R.string.shortcut_macros_hint), color = skin.textMuted, fontSize = 12.sp)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The new macro gets an id of "macro-" followed by the current time in
                            // milliseconds, and the localized default name.
                            TextButton(onClick = {
                                onSaveMacro(MacroDef(id = "macro-${System.currentTimeMillis()}", name = newMacroName))
                            }) { Text(stringResource(R.string.shortcut_new_macro)) }
                            // The copy and paste helper is composed inside the same item row,
                            // using that item's scope.
                            copyPaste(this@item)
                        }
                    }
                    // Items are keyed by macro id, so each card's remembered drafts stay with
                    // their macro when macros are added or removed.
                    items(preset.macros.size, key = { preset.macros[it].id }) { index -> macroItem(this, index) }
                }
            }
        }
    }
}

/**
 * Combos of the preset, each with a delete action, and the form that adds one: a modifier key (one
 * of the hold modifiers), the target key picked on the map, and a shortcut.
 */
@Composable
private fun ComboTab(
    combos: List<ComboBinding>,
    controls: List<ControlId>,
    onSaveCombo: (ControlId, ControlId, KeyAction, KeyAction?) -> Unit,
    onDeleteCombo: (ControlId, ControlId) -> Unit,
) {
    val skin = LocalSkin.current
    // The modifier choices are the ControlId entries that are hold modifiers, in enum order; the
    // first is preselected, or null when there are none.
    val modifiers = ControlId.entries.filter { it.isHoldModifier() }
    var modifier by remember { mutableStateOf(modifiers.firstOrNull()) }
    // The target starts empty, so nothing can be saved until one is picked on the map.
    var target by remember { mutableStateOf<ControlId?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.shortcut_combo_hint), color = skin.textMuted, fontSize = 12.sp)
        combos.forEach { combo ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(combo.displayName(), color = skin.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    combo.action?.label.orEmpty(),
                    color = skin.textPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                // A combo is identified for deletion by its modifier together with its target
                // control.
                TextButton(onClick = { onDeleteCombo(combo.modifier, combo.controlId) }) {
                    Text(stringResource(R.string.shortcut_delete), color = skin.textMuted, fontSize = 11.sp)
                }
            }
        }
        Text(stringResource(R.string.shortcut_add_combo), color = skin.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.shortcut_combo_modifier), color = skin.textMuted, fontSize = 12.sp)
            modifiers.forEach { m -> ChoiceChip(m.letterCode(), m == modifier) { modifier = m } }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.shortcut_combo_target), color = skin.textMuted, fontSize = 12.sp)
            // The selected modifier is left out of the targets, but an earlier target is not
            // cleared when the modifier changes, so the save guard checks the pair again.
            controls.filter { it != modifier }.forEach { c -> ChoiceChip(c.letterCode(), c == target) { target = c } }
        }
        // The picks are copied into locals so the null checks in the callback smart-cast and use
        // the values from this composition.
        val mod = modifier
        val tgt = target
        // The field starts with no action, so the saved label comes from the parse and symbolId is
        // null. A cleared (null) action, a missing pick or a target equal to the modifier saves
        // nothing, and the second action is always null.
        ShortcutField(stringResource(R.string.shortcut_action), null) { action ->
            if (mod != null && tgt != null && tgt != mod && action != null) onSaveCombo(mod, tgt, action, null)
        }
    }
}

@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection swaps both colours: accentOn text on an accent fill when selected, primary text on
    // the key fill otherwise.
    val skin = LocalSkin.current
    Text(
        label,
        color = if (selected) skin.accentOn else skin.textPrimary,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) skin.accent else skin.keyFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
