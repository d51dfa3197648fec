/*
 * Replaces any macro sharing the new macro's id, appends it last, and saves the preset.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.Preset

suspend fun PingerViewModel.upsertMacroPreset(
    preset: Preset,
    macro: MacroDef,
) {
    val updated = preset.copy(macros = preset.macros.filter { it.id != macro.id } + macro)
    repository.upsertPreset(updated)
}
