package com.galvidex.mobile

import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.preset.Preset
import kotlinx.coroutines.launch

/** Remove a macro and clear its reference from every binding that uses it. */
fun PingerViewModel.deleteMacro(preset: Preset, macroId: String) {
    viewModelScope.launch {
        val macros = preset.macros.filterNot { it.id == macroId }
        // Bindings that used the macro are kept with macroId cleared, not removed.
        val bindings = preset.bindings.map { if (it.macroId == macroId) it.copy(macroId = null) else it }
        // One upsert saves both lists, so no binding points at the deleted macro.
        repository.upsertPreset(preset.copy(macros = macros, bindings = bindings))
    }
}
