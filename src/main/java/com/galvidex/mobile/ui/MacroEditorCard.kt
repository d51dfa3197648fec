/*
 * Edits one macro as text drafts and turns them back into MacroSteps only on save. MacroEditorCard
 * keeps the name and two snapshot lists of StepDraft, press and release, all keyed on the incoming
 * macro. StepList edits one of those lists in place by index. On save, the local build function
 * converts each list and returns null as soon as one step fails, and the card sends an updated
 * copy of the macro only when both lists build.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.MacroStep
import com.galvidex.mobile.preset.ShortcutParser
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.TextMuted

/** A macro step being edited: the shortcut text, the delay text and the step it started from. */
private data class StepDraft(val text: String, val delay: String, val origin: MacroStep?)

/**
 * The step itself is kept as origin so that build can recognise drafts whose text the user never
 * changed.
 */
private fun MacroStep.draft() = StepDraft(ShortcutParser.format(action), delayMs.toString(), this)

/**
 * Editor for one macro: its name, the steps run on press and on release (a shortcut and a delay
 * each) and the save and delete actions. A step whose text is unchanged keeps its action as it
 * was (label, injected text); a step that does not parse blocks the save.
 */
@Composable
internal fun MacroEditorCard(
    macro: MacroDef,
    templates: List<ActionTemplate>,
    onUpsertMacro: (MacroDef) -> Unit,
    onDeleteThis: () -> Unit,
) {
    val skin = LocalSkin.current
    var name by remember(macro) { mutableStateOf(macro.name) }
    /**
     * Keyed on the macro: when the caller passes a new macro value, for example after a save, the
     * drafts are thrown away and reloaded from it.
     */
    val press = remember(macro) { mutableStateListOf<StepDraft>().apply { addAll(macro.pressSteps.map { it.draft() }) } }
    val release = remember(macro) { mutableStateListOf<StepDraft>().apply { addAll(macro.releaseSteps.map { it.draft() }) } }
    var error by remember(macro) { mutableStateOf(false) }

    /**
     * `return null` inside the inline map leaves build itself, so a single bad step makes the
     * whole list null.
     */
    fun build(list: List<StepDraft>): List<MacroStep>? = list.map { d ->
        val delay = d.delay.trim().toIntOrNull()?.coerceAtLeast(0) ?: 80
        // Unchanged text reuses the original step with only its delay replaced, which keeps fields
        // the formatted text cannot express.
        if (d.origin != null && d.text == ShortcutParser.format(d.origin.action)) {
            d.origin.copy(delayMs = delay)
        } else {
            // Text that fails to parse, or that parses to neither keys nor modifiers, fails the
            // build; this includes a newly added blank step.
            val action = ShortcutParser.parse(d.text)?.takeIf { it.keys.isNotEmpty() || it.modifiers.isNotEmpty() }
                ?: return null
            MacroStep(action, delay)
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(skin.panelFill)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            singleLine = true,
            label = { Text(stringResource(R.string.shortcut_macros)) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Only the release list has an empty-state text; an empty press list shows just its title
        // and the add row.
        StepList(stringResource(R.string.shortcut_macro_press_steps), press, templates, null)
        StepList(
            stringResource(R.string.shortcut_macro_release_steps),
            release,
            templates,
            stringResource(R.string.shortcut_macro_release_empty),
        )
        if (error) Text(stringResource(R.string.shortcut_parse_error), color = Color(0xFFFF8A80), fontSize = 11.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both lists are built first, so the error reflects either failing and is cleared
            // again by a successful save.
            TextButton(onClick = {
                val pressSteps = build(press)
                val releaseSteps = build(release)
                error = pressSteps == null || releaseSteps == null
                if (pressSteps != null && releaseSteps != null) {
                    onUpsertMacro(
                        macro.copy(
                            name = name.trim().ifBlank { macro.name },
                            pressSteps = pressSteps,
                            releaseSteps = releaseSteps,
                        ),
                    )
                }
            }) { Text(stringResource(R.string.shortcut_save)) }
            // Delete goes straight to the caller without any confirmation step here.
            TextButton(onClick = onDeleteThis) {
                Text(stringResource(R.string.shortcut_delete), color = TextMuted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Edits the caller's state list in place: each change replaces, removes or appends an entry, so
 * the card sees it at once.
 */
@Composable
private fun StepList(
    title: String,
    steps: SnapshotStateList<StepDraft>,
    templates: List<ActionTemplate>,
    emptyText: String?,
) {
    val skin = LocalSkin.current
    Text(title, color = skin.textMuted, fontSize = 12.sp)
    if (steps.isEmpty() && emptyText != null) Text(emptyText, color = skin.textMuted, fontSize = 11.sp)
    steps.forEachIndexed { i, d ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(
                value = d.text,
                onValueChange = { steps[i] = d.copy(text = it) },
                singleLine = true,
                label = { Text("${stringResource(R.string.shortcut_macro_step_n)} ${i + 1}") },
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = d.delay,
                onValueChange = { steps[i] = d.copy(delay = it) },
                singleLine = true,
                label = { Text(stringResource(R.string.shortcut_macro_delay_ms)) },
                modifier = Modifier.width(96.dp),
            )
            // Removing shifts the later steps up, and their "step n" labels renumber from their
            // new positions.
            TextButton(onClick = { steps.removeAt(i) }) { Text("×") }
        }
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A new step has blank text, an 80 ms delay and no origin, so it must be filled with a
        // valid shortcut before the macro can be saved.
        TextButton(onClick = { steps.add(StepDraft("", "80", null)) }) {
            Text(stringResource(R.string.shortcut_macro_add_step))
        }
        // A template step gets its origin from the template action, so it is saved as that action
        // unless its text is edited.
        templates.forEach { t -> TemplateChip(t) { steps.add(MacroStep(t.action).draft()) } }
    }
}
