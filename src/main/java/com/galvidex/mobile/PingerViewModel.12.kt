package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.ui.theme.ControllerSkin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var repository: PresetRepository

    /**
     * This is written and read across threads, so it is kept volatile.
     */
    @Volatile
    private var currentPreset: Preset? = null

    private lateinit var skinRepository: SkinRepository

    private val _layoutDraft = MutableStateFlow<PhoneLayout?>(null)

    private val _hiddenSkinNames = MutableStateFlow<Set<String>>(emptySet())

    // --- Skins ---

    /** Hide or show a builtin skin; hiding the skin in use switches to the first builtin still visible. */
    fun setBuiltinSkinHidden(skin: ControllerSkin, hidden: Boolean) {
        viewModelScope.launch {
            skinRepository.setSkinHidden(skin.name, hidden)
            // This only applies when no named skin is active and the hidden skin is the one
            // currently shown.
            if (hidden && uiState.value.activeNamedSkinId == null && uiState.value.skin == skin) {
                val hiddenNames = _hiddenSkinNames.value + skin.name
                // The hidden skin is added locally so it is excluded even if _hiddenSkinNames does
                // not yet include it. When every builtin is hidden, CLAY is used anyway.
                val next = ControllerSkin.entries.firstOrNull { it.name !in hiddenNames } ?: ControllerSkin.CLAY
                setSkin(next)
            }
        }
    }

    // --- Binding / macro editing ---

    /** Update the actions bound to a control on the active preset. */
    fun updateBinding(
        controlId: ControlId,
        action: KeyAction?,
        actionNegative: KeyAction?,
        actionClick: KeyAction? = null,
    ) {
        // The preset is read once, before launching. The edit applies to that snapshot, and a null
        // preset makes the call a no-op.
        val preset = currentPreset ?: return
        viewModelScope.launch {
            preset.applyBindingUpdate(this@PingerViewModel, controlId, action, actionNegative, actionClick)
        }
    }

    /** Assign a macro to a control on the active preset. */
    fun assignMacro(controlId: ControlId, macroId: String?) {
        val preset = currentPreset ?: return
        viewModelScope.launch { preset.applyMacroAssignment(this@PingerViewModel, controlId, macroId) }
    }

    /** Add or replace a macro in the active preset. */
    fun upsertMacro(macro: MacroDef) {
        val preset = currentPreset ?: return
        viewModelScope.launch { preset.applyMacroUpsert(this@PingerViewModel, macro) }
    }

    /** Remove a macro by id from the active preset. */
    fun deleteMacro(macroId: String) {
        val preset = currentPreset ?: return
        viewModelScope.launch { preset.applyMacroDelete(this@PingerViewModel, macroId) }
    }

    fun renameBindingLabel(controlId: ControlId, label: String, negative: Boolean) {
        val preset = currentPreset ?: return
        // If the preset holds several bindings for this control, the last one wins. If it holds
        // none, a default binding for the control is used.
        val binding = preset.bindings.findLast { it.controlId == controlId } ?: ControlBinding(controlId = controlId)
        viewModelScope.launch {
            preset.applyBindingRename(this@PingerViewModel, binding, label, negative, controlId)
        }
    }

    /** Restore the active preset from the shipped builtins (discard user edits to it). */
    fun resetActivePresetToBuiltin() {
        val preset = currentPreset ?: return
        // A preset with no builtin of the same id is left unchanged.
        val builtin = BuiltinPresets.all().firstOrNull { it.id == preset.id } ?: return
        viewModelScope.launch { repository.upsertPreset(builtin) }
    }

    // --- Modifier combos ---

    fun upsertCombo(modifier: ControlId, controlId: ControlId, action: KeyAction, actionNegative: KeyAction?) {
        val preset = currentPreset ?: return
        viewModelScope.launch {
            preset.applyComboUpsert(this@PingerViewModel, modifier, controlId, action, actionNegative)
        }
    }

    fun removeCombo(modifier: ControlId, controlId: ControlId) {
        val preset = currentPreset ?: return
        viewModelScope.launch {
            // Every combo matching the modifier and control pair is removed. If none match, the
            // preset is written back unchanged.
            repository.upsertPreset(
                preset.copy(combos = preset.combos.filterNot { it.modifier == modifier && it.controlId == controlId }),
            )
        }
    }

    // --- Layout editor ---

    /** Apply [transform] to the draft and mark it modified; an absent draft is a no-op. */
    private fun mutateDraft(transform: (PhoneLayout) -> PhoneLayout) {
        val current = _layoutDraft.value ?: return
        val next = transform(current)
        // Equality is checked before the flag is set, so a transform that changes nothing leaves
        // the draft and its modified flag as they were. Example: moving a slot to its current l
        // and t does not mark the draft modified.
        if (next != current) _layoutDraft.value = next.copy(modified = true)
    }

    /** Move one slot's top-left corner in the draft. */
    fun moveLayoutSlot(controlId: ControlId, l: Float, t: Float) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) slot.copy(l = l, t = t) else slot
            },
        )
    }

    /**
     * Set a slot's position, size, rotation and scale; null keeps the current value.
     * Width is clamped to 3..60, height to 4..70 and scale to 0.4..2.5.
     */
    fun updateLayoutSlotTransform(
        controlId: ControlId,
        l: Float? = null,
        t: Float? = null,
        w: Float? = null,
        h: Float? = null,
        rotationDeg: Float? = null,
        scale: Float? = null,
    ) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) {
                    // Clamping also applies to the slot's existing values when an argument is
                    // null. An out-of-range stored width, height or scale is pulled into range and
                    // marks the draft modified even when every argument is null. Example: w = 80
                    // becomes 60, and h = 2 becomes 4. l, t and rotationDeg are never clamped.
                    slot.copy(
                        l = l ?: slot.l,
                        t = t ?: slot.t,
                        w = (w ?: slot.w).coerceIn(3f, 60f),
                        h = (h ?: slot.h).coerceIn(4f, 70f),
                        rotationDeg = rotationDeg ?: slot.rotationDeg,
                        scale = (scale ?: slot.scale).coerceIn(0.4f, 2.5f),
                    )
                } else slot
            },
        )
    }

    /**
     * Per-knob tuning: null keeps the current value; [degreesPerTick] is clamped to 2..30.
     */
    fun updateLayoutSlotKnobSettings(
        controlId: ControlId,
        travel: KnobTravel? = null,
        degreesPerTick: Float? = null,
    ) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) {
                    // As with the transform, the existing knobDegreesPerTick is clamped even when
                    // degreesPerTick is null. A stored value of 40 becomes 30.
                    slot.copy(
                        knobTravel = travel ?: slot.knobTravel,
                        knobDegreesPerTick = (degreesPerTick ?: slot.knobDegreesPerTick).coerceIn(2f, 30f),
                    )
                } else slot
            },
        )
    }

    fun updateLayoutSlotHaptic(controlId: ControlId, haptic: SlotHaptic) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) slot.copy(haptic = haptic) else slot
            },
        )
    }

    /** Set the per-slot symbol id; null clears it. */
    fun updateLayoutSlotSymbol(controlId: ControlId, symbolId: String?) = mutateDraft { layout ->
        layout.copy(
            slots = layout.slots.map { slot ->
                if (slot.controlId == controlId) slot.copy(symbolId = symbolId) else slot
            },
        )
    }

}
