/*
 * Renders one row of a lazy list of control bindings. invoke takes the ControlId at the given
 * index and finds its layout slot, either under its own key or as another slot's click control. It
 * also finds the preset's binding for that control. From the slot it decides whether the row is a
 * directional click row, which pickers to show, whether to highlight the row and what title to
 * use. It then binds cid into the three callbacks and hands everything to BindingRow.
 */
package com.galvidex.mobile.ui

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.clickControlId
import com.galvidex.mobile.preset.controlRole
import com.galvidex.mobile.preset.hasClickBinding
import com.galvidex.mobile.preset.isBidirectional
import com.galvidex.mobile.preset.isRotaryLike

class BindingRowItem(
    private val items: List<ControlId>,
    private val slotById: Map<ControlId, LayoutSlot>,
    private val preset: Preset,
    private val templates: List<ActionTemplate>,
    private val state: UiState,
    private val res: Resources,
    private val onUpdateBinding: (ControlId, ControlBinding?, Int, Any?) -> Unit,
    private val onRenameLabel: (ControlId, String, ControlId?) -> Unit,
    private val onAssignMacro: (ControlId, MacroDef?) -> Unit,
    private val highlightId: MutableState<ControlId?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val items = items
        val slotById = slotById
        val preset = preset
        val templates = templates
        val state = state
        val res = res
        val onUpdateBinding = onUpdateBinding
        val onRenameLabel = onRenameLabel
        val onAssignMacro = onAssignMacro
        val highlightId = highlightId
        // Throws if index is outside items, so the list's item count must match items.size.
        val cid = items[index]
        // A control without its own slot may be the click of another slot
        val slot = slotById.get(cid) ?: slotById.values.firstOrNull { s ->
            s.clickControlId() == cid
        }
        // True when cid is the slot's click control but not the slot's own control; such a row
        // gets a fixed title and neither picker.
        val isDirectionalSlot =
            slot != null && cid == slot.clickControlId() && cid != slot.controlId
        // If several bindings target this control, the last one in the list wins; null means the
        // control is unbound.
        val binding = preset.bindings.lastOrNull { b ->
            b.controlId == cid
        }
        // Directional rows never get the picker and rotary-like slots always do. Otherwise the
        // picker shows when the slot's role is bidirectional, when cid.isRotary() holds, or when
        // cid is L1. A row with no slot can only pass the last two tests.
        val showControlPicker = if (isDirectionalSlot) {
            false
        } else if (slot?.let { s ->
                s.isRotaryLike()
            } ?: false) {
            true
        } else {
            slot?.let { s -> s.controlRole() }?.let { r ->
                r.isBidirectional()
            } ?: false || cid.isRotary() || cid == ControlId.L1
        }
        // Requires a non-directional row whose slot has a click binding and whose slot control is
        // in EXTRA_SLOTS; a row with no slot never qualifies.
        val showEncoderClickChoice = if (!isDirectionalSlot) {
            slot != null && slot.hasClickBinding() && slot.controlId in ControlId.EXTRA_SLOTS
        } else {
            false
        }
        val macros = preset.macros
        val macroTemplates = templates
        // A click row also lights up when its parent slot's control is the highlighted one.
        val highlight = highlightId.value == cid || (slot != null && highlightId.value == slot.controlId)
        val title =
            if (isDirectionalSlot) stringResource(R.string.shortcut_dir_click) else displayLabel(
                state,
                slot?.controlId ?: cid,
                res
            )
        // The three bind callbacks differ only in the Int they pass: 0, 1 or 2. Keying on binding
        // rebuilds each lambda when the binding changes, so it never passes a stale binding.
        val onBindAction = remember(onUpdateBinding, cid, binding) {
            { value: Any? -> onUpdateBinding(cid, binding, 0, value) }
        }
        val onBindActionNegative = remember(onUpdateBinding, cid, binding) {
            { value: Any? -> onUpdateBinding(cid, binding, 1, value) }
        }
        val onBindActionClick = remember(onUpdateBinding, cid, binding) {
            { value: Any? -> onUpdateBinding(cid, binding, 2, value) }
        }
        val onRename = remember(onRenameLabel, cid) {
            { label: String, target: ControlId? -> onRenameLabel(cid, label, target) }
        }
        val onAssign = remember(onAssignMacro, cid) { { m: MacroDef? -> onAssignMacro(cid, m) } }
        BindingRow(
            cid,
            binding,
            macros,
            macroTemplates,
            showControlPicker,
            showEncoderClickChoice,
            highlight,
            title,
            onBindAction,
            onBindActionNegative,
            onBindActionClick,
            onRename,
            onAssign
        )
    }
}
