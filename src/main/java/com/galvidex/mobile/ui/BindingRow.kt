/*
 * Builds the editing card for one control's binding and the small pieces it reuses. BindingRow
 * lays out a label draft, one to three ShortcutField editors, template chips and a macro picker.
 * It holds only the typed label and the menu's open flag, and every edit leaves through its
 * callbacks. bindingActions merges one changed action into the binding's existing three so a
 * caller can write all three together. ShortcutField turns typed text into a KeyAction through
 * ShortcutParser, and TemplateChip is the tappable chip that both this card and the macro editor
 * use for templates.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.ShortcutParser
import com.galvidex.mobile.ui.theme.LocalSkin

/**
 * One control in the shortcut editor: its label, its shortcut (plus the other turn direction for
 * rotary and fader controls, and the press for extras with a click), quick templates and the macro
 * it runs. [onBindAction], [onBindActionNegative] and [onBindActionClick] take the new main,
 * negative and click action, a [KeyAction] or null to clear it.
 */
@Composable
internal fun BindingRow(
    cid: ControlId,
    binding: ControlBinding?,
    macros: List<MacroDef>,
    templates: List<ActionTemplate>,
    showControlPicker: Boolean,
    showEncoderClickChoice: Boolean,
    highlight: Boolean,
    title: String,
    onBindAction: (Any?) -> Unit,
    onBindActionNegative: (Any?) -> Unit,
    onBindActionClick: (Any?) -> Unit,
    onRename: (String, ControlId?) -> Unit,
    onAssign: (MacroDef?) -> Unit,
) {
    val skin = LocalSkin.current
    // The border is always drawn and stays transparent unless highlight is set, so toggling the
    // highlight changes only its colour.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(skin.panelFill)
            .border(1.dp, if (highlight) skin.accent else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The control's letter code sits as an accent badge before the caller-supplied title.
            Text(cid.letterCode(), color = skin.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(title, color = skin.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // The draft is keyed on the stored label: when that label changes, the field resets to it,
        // while text typed in between survives recomposition. It is empty when there is no binding
        // or no label.
        var label by remember(binding?.action?.label) { mutableStateOf(binding?.action?.label.orEmpty()) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = label,
                onValueChange = { label = it },
                singleLine = true,
                label = { Text(stringResource(R.string.shortcut_label)) },
                modifier = Modifier.weight(1f),
            )
            // Save sends the trimmed text with null as the target control, which leaves the choice
            // of control to the caller.
            TextButton(onClick = { onRename(label.trim(), null) }) { Text(stringResource(R.string.shortcut_save)) }
        }
        // With the control picker shown, the main field is captioned as the plus direction and a
        // minus field follows; otherwise it carries the plain shortcut caption.
        ShortcutField(
            stringResource(if (showControlPicker) R.string.shortcut_dir_plus else R.string.shortcut_field),
            binding?.action,
            onBindAction,
        )
        if (showControlPicker) ShortcutField(stringResource(R.string.shortcut_dir_minus), binding?.actionNegative, onBindActionNegative)
        // The click field is independent of the direction fields, so a control can show the main
        // field alone, main and minus, main and click, or all three.
        if (showEncoderClickChoice) ShortcutField(stringResource(R.string.shortcut_dir_click), binding?.actionClick, onBindActionClick)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Templates always replace the main action and never touch the negative or click
            // action.
            templates.forEach { t -> TemplateChip(t) { onBindAction(t.action) } }
        }
        // A binding that is null, or one whose macroId matches no macro in the list, shows the
        // unbound text and no clear button.
        val macro = macros.firstOrNull { it.id == binding?.macroId }
        // The menu flag is not keyed on anything, so it survives changes to the binding.
        var menuOpen by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(macro?.name ?: stringResource(R.string.shortcut_unbound), color = skin.textMuted, fontSize = 12.sp)
            Box {
                // The button is disabled while there are no macros, so the menu never opens empty.
                TextButton(onClick = { menuOpen = true }, enabled = macros.isNotEmpty()) {
                    Text(stringResource(R.string.shortcut_bind_macro))
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    macros.forEach { m ->
                        DropdownMenuItem(text = { Text(m.name) }, onClick = { menuOpen = false; onAssign(m) })
                    }
                }
            }
            if (macro != null) {
                TextButton(onClick = { onAssign(null) }) { Text(stringResource(R.string.shortcut_clear_macro)) }
            }
        }
    }
}

/**
 * The main, negative and click actions of [binding] with the one at [index] (0, 1 or 2) replaced
 * by [value]; a value that is not a [KeyAction] clears it.
 */
internal fun bindingActions(binding: ControlBinding?, index: Int, value: Any?): Triple<KeyAction?, KeyAction?, KeyAction?> {
    // The value arrives untyped, and anything that is not a KeyAction becomes null. For example,
    // index 1 with a string value gives (action, null, actionClick). An index outside 0..2 returns
    // the three actions unchanged.
    val v = value as? KeyAction
    return Triple(
        if (index == 0) v else binding?.action,
        if (index == 1) v else binding?.actionNegative,
        if (index == 2) v else binding?.actionClick,
    )
}

/**
 * Text field for one shortcut ("Ctrl+Shift+S"). Apply parses it; a blank field clears the action,
 * and text that does not parse shows an error and changes nothing. The action's label and symbol
 * are kept when it already had them.
 */
@Composable
internal fun ShortcutField(caption: String, action: KeyAction?, onApply: (KeyAction?) -> Unit) {
    // Both the text and the error flag are keyed on the incoming action, so once an applied change
    // comes back as a new action, the field shows its formatted form and the error clears.
    var text by remember(action) { mutableStateOf(action?.let { ShortcutParser.format(it) }.orEmpty()) }
    var error by remember(action) { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; error = false },
                singleLine = true,
                label = { Text(caption) },
                placeholder = { Text(stringResource(R.string.shortcut_hint)) },
                isError = error,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = {
                val parsed = ShortcutParser.parse(text)
                if (parsed == null) {
                    error = true
                } else if (parsed.keys.isEmpty() && parsed.modifiers.isEmpty()) {
                    onApply(null)
                } else {
                    // The previous action's non-blank label wins over the parsed one, and symbolId
                    // always comes from the previous action (null when there was none). For
                    // example, an action labelled "Save" re-entered as "Ctrl+S" keeps the label
                    // "Save".
                    onApply(parsed.copy(label = action?.label?.ifBlank { null } ?: parsed.label, symbolId = action?.symbolId))
                }
            }) { Text(stringResource(R.string.shortcut_apply)) }
        }
        // The message shows below the row only while the last Apply failed to parse.
        if (error) Text(stringResource(R.string.shortcut_parse_error), color = Color(0xFFFF8A80), fontSize = 11.sp)
    }
}

/** A quick template's chip: a tap hands its action on. */
@Composable
internal fun TemplateChip(template: ActionTemplate, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background so the fill is rounded, and
    // clickable comes before padding so the padded area is also tappable.
    val skin = LocalSkin.current
    Text(
        template.title,
        color = skin.textMuted,
        fontSize = 11.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(skin.keyFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}
