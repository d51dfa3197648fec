package com.galvidex.mobile.ui

import android.content.Context
import android.content.res.Resources
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.ui.symbols.SymbolLibrary

/**
 * Returns null when icons are hidden, unless honorShowFlag is false. Duplicate bindings for one
 * control resolve to the last one. A non-blank explicit symbolId wins; otherwise a non-blank
 * action label is matched through SymbolLibrary. The catalog is only ensured when a context is
 * passed, so without one the match relies on whatever the library already holds.
 */
fun displaySymbolId(
    state: UiState,
    id: ControlId,
    context: Context? = null,
    honorShowFlag: Boolean = true,
): String? {
    if (honorShowFlag && !state.showKeyIcons) return null
    val action = state.activePreset?.bindings
        ?.lastOrNull { it.controlId == id }
        ?.action
    return action?.symbolId?.takeIf { it.isNotBlank() }
        ?: action?.label?.takeIf { it.isNotBlank() }?.let {
            if (context != null) SymbolLibrary.ensureCatalog(context)
            SymbolLibrary.matchLabel(it)
        }
}

/**
 * Resolves a key's visible text. It starts from the last binding's action label, falls back to the
 * bound macro's name, cleans the text, localizes it and caps it at eight characters. For example,
 * "Undo (Ctrl+Z)" is cut to "Undo", which maps to R.string.key_undo.
 */
fun displayLabel(
    state: UiState,
    id: ControlId,
    res: Resources,
    honorShowFlag: Boolean = true,
): String {
    if (honorShowFlag && !state.showKeyLabels) return ""
    val binding = state.activePreset?.bindings?.lastOrNull { it.controlId == id }
    val label = binding?.action?.label?.takeIf { it.isNotBlank() } ?: ""
    // The macro name is looked up only when the binding has a non-blank macroId. It is used only
    // when the action label is blank, and an unknown macro id yields an empty string.
    val macro = if (binding?.macroId?.isNotBlank() == true) {
        state.activePreset?.macros?.find { it.id == binding?.macroId }?.name ?: ""
    } else ""
    val raw = label.ifBlank { macro.ifBlank { "" } }
            .substringBefore('(')
            .substringBefore('+')
            .substringBefore('\u00b7')
            .trim()
            .trimEnd('-', ' ')
    // Nothing usable is left after cleaning, so the per-control default name is shown, also capped
    // at eight characters.
    if (raw.isBlank()) return brandFallbackRes(id, res).take(8)
    val localized = localizeKnownLabel(raw, res)
    val headline = if (localized != raw) localized else {
        // Uses the first locale of the resources' configuration; the language is empty if there is
        // none, which counts as not Chinese.
        val lang = res.configuration.locales[0]?.language ?: ""
        // Untranslated CJK labels fall back to the key's default name outside Chinese locales.
        if (lang != "zh" && raw.any { it.code in 0x4E00..0x9FFF }) brandFallbackRes(id, res) else raw
    }
    // take(8) counts UTF-16 chars. A twelve-letter name shows its first eight, and a character
    // outside the Basic Multilingual Plane uses two of the eight.
    return headline.take(8)
}

/**
 * Default key names per control. Several ids share a string: KNOB and SHORT show the brush name,
 * PROP and V3 the bucket name, and LEFT and V4 the eyedropper name. Ids without an entry show
 * their letterCode().
 */
private fun brandFallbackRes(
    id: ControlId,
    res: Resources,
): String = when (id) {
    ControlId.TOP -> res.getString(R.string.key_hand)
    ControlId.M1 -> res.getString(R.string.key_ok)
    ControlId.SIDE -> res.getString(R.string.key_swap)
    ControlId.SCROLL -> res.getString(R.string.key_zoom)
    ControlId.DIAL -> res.getString(R.string.key_hardness)
    ControlId.KNOB -> res.getString(R.string.key_brush)
    ControlId.L1 -> res.getString(R.string.key_opacity)
    ControlId.UP -> res.getString(R.string.key_move)
    ControlId.DOWN -> res.getString(R.string.key_lasso)
    ControlId.LEFT -> res.getString(R.string.key_eyedropper)
    ControlId.RIGHT -> res.getString(R.string.key_smear)
    ControlId.PROP -> res.getString(R.string.key_bucket)
    ControlId.N2 -> res.getString(R.string.key_undo)
    ControlId.N1 -> res.getString(R.string.key_redo)
    ControlId.C1 -> res.getString(R.string.key_transform)
    ControlId.C2 -> res.getString(R.string.key_select_all)
    ControlId.C3 -> res.getString(R.string.key_merge)
    ControlId.C4 -> res.getString(R.string.key_cancel)
    ControlId.SHORT -> res.getString(R.string.key_brush)
    ControlId.TALL -> res.getString(R.string.key_eraser)
    ControlId.V3 -> res.getString(R.string.key_bucket)
    ControlId.V4 -> res.getString(R.string.key_eyedropper)
    else -> id.letterCode()
}
