/*
 * Gives one control of a preset a macro id, or null to clear it, and saves the preset through the
 * repository.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.Preset

internal suspend fun PingerViewModel.assignMacroBinding(preset: Preset, controlId: ControlId, macroId: String?) {
    val updated = preset.bindings
        .lastOrNull { it.controlId == controlId }
        ?.copy(macroId = macroId)
        ?: ControlBinding(controlId, macroId = macroId)
    // Every binding for the control is dropped and the updated one is appended, so duplicates
    // collapse into one at the list's end.
    repository.upsertPreset(
        preset.copy(
            bindings = preset.bindings
                .filterNot { it.controlId == controlId }
                .plus(updated),
        )
    )
}
