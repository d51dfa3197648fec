/*
 * Replaces the label on one control's binding in a preset and saves the preset through the view
 * model's repository. The negative flag picks which of the binding's two actions receives the
 * label.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.Preset

internal class BindingLabelRename(
    private val existing: ControlBinding,
    private val label: String,
    private val preset: Preset,
    private val viewModel: PingerViewModel,
    private val controlId: ControlId,
    private val negative: Boolean
) {
    suspend fun run() {
        // A missing action is first created as a default KeyAction, so the label is not dropped.
        val updated = if (negative) {
            existing.copy(actionNegative = (existing.actionNegative ?: KeyAction()).copy(label = label))
        } else {
            existing.copy(action = (existing.action ?: KeyAction()).copy(label = label))
        }
        // Every binding with this control id is removed before the updated one is appended, so
        // duplicates for the id go away and the updated binding ends up last.
        val newBindings = preset.bindings
            .filter { it.controlId != controlId }
            .plus(updated)
        viewModel.repository.upsertPreset(preset.copy(bindings = newBindings))
    }
}
