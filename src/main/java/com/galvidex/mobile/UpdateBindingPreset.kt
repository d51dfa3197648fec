package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PressMode

/**
 * Replaces the binding for [controlId] in [preset] and saves the result.
 *
 * [action] non-null   -> set the single press action.
 * [action] null       -> clear the single action.
 * [actionNegative]    -> optional negative-range action (axes only).
 * [actionClick]       -> taken from any existing binding if not supplied; note, macro,
 *                        long-press settings are kept from it as well.
 */
suspend fun PingerViewModel.updateBindingPreset(
    preset: Preset,
    action: KeyAction?,
    controlId: ControlId,
    actionNegative: KeyAction? = null,
    actionClick: KeyAction? = null,
) {
    // If several bindings exist for this control, the last one supplies the settings that are
    // kept.
    val existing = preset.bindings.lastOrNull { it.controlId == controlId }
    // Drops every binding for this control, so duplicates collapse into the single new one.
    val others = preset.bindings.filter { it.controlId != controlId }
    // Unlike the click action, the negative action is never inherited: omitting it clears it.
    val newBinding = ControlBinding(
        controlId = controlId,
        action = action,
        actionNegative = actionNegative,
        actionClick = actionClick ?: existing?.actionClick,
        note = existing?.note ?: "",
        macroId = existing?.macroId,
        // A pure-modifier action (modifiers only, no keys, no text) is held; otherwise the
        // existing binding's mode is kept, falling back to AUTO.
        pressMode = when {
            // Blank injected text counts as no text here.
            action != null &&
                action.modifiers.isNotEmpty() &&
                action.keys.isEmpty() &&
                action.injectText.isNullOrBlank() -> PressMode.HOLD
            existing?.pressMode != null -> existing.pressMode
            else -> PressMode.AUTO
        },
        longPressAction = existing?.longPressAction,
        longPressMs = existing?.longPressMs ?: 420,
    )
    // The replaced binding moves to the end of the list.
    val updated = preset.copy(bindings = others + newBinding)
    repository.upsertPreset(updated)
}
