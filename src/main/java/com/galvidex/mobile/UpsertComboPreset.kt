/*
 * Replaces or adds the combo for one modifier-and-control pair and saves the whole preset through
 * the repository.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ComboBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.Preset

suspend fun PingerViewModel.upsertComboPreset(
    preset: Preset,
    modifier: ControlId,
    controlId: ControlId,
    action: KeyAction?,
    actionNegative: KeyAction? = null,
) {
    val existing = preset.combos.firstOrNull { it.modifier == modifier && it.controlId == controlId }
    // Every matching combo is dropped, so duplicates collapse into one new combo appended last.
    val others = preset.combos.filterNot { it.modifier == modifier && it.controlId == controlId }
    // A null actionNegative keeps the old value; the note is kept too.
    val newCombo = ComboBinding(
        modifier = modifier,
        controlId = controlId,
        action = action,
        actionNegative = actionNegative ?: existing?.actionNegative,
        note = existing?.note ?: "",
    )
    val updated = preset.copy(combos = others + newCombo)
    repository.upsertPreset(updated)
}
