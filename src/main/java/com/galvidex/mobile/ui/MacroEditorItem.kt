/*
 * Renders the macro at the given index as a MacroEditorCard. The card shares the templates and the
 * upsert callback, and gets a delete callback bound to that macro. Keying remember on the macro
 * rebuilds the lambda when a different macro lands at this index.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvidex.mobile.preset.MacroDef

class MacroEditorItem(
    private val items: List<MacroDef>,
    private val templates: List<ActionTemplate>,
    private val onUpsertMacro: (MacroDef) -> Unit,
    private val onDeleteMacro: (MacroDef) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val items = items
        val templates = templates
        val onUpsertMacro = onUpsertMacro
        val onDeleteMacro = onDeleteMacro
        val macro = items[index]
        val onDeleteThis = remember(onDeleteMacro, macro) { { onDeleteMacro(macro) } }
        MacroEditorCard(macro, templates, onUpsertMacro, onDeleteThis)
    }
}
