package com.galvidex.mobile.ui

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.ModifierKey

@Composable
fun localizedPresetName(id: String, name: String): String {
    val ctx = LocalContext.current
    val res = ctx.resources
    // A null first locale gives an empty tag, which still works as a stable remember key.
    val localeTag = ctx.resources.configuration.locales[0]?.toLanguageTag().orEmpty()
    // localeTag is in the key because res alone does not change identity when the locale changes.
    // Without it, a language switch with the same id and name would keep the old text.
    return remember(id, name, localeTag) { localizedPresetName(id, name, res) }
}

/**
 * A known id always wins over the name heuristics. Only ids missing from presetNameRes fall
 * through to presetShortName.
 */
fun localizedPresetName(id: String, name: String, res: Resources): String {
    val customName = presetNameRes(id)
    if (customName != null) {
        return res.getString(customName)
    }
    // If nothing matches, the name is cut to its first 20 characters. Shorter names, including
    // empty ones, come back unchanged.
    return presetShortName(name, res)
}

private fun presetNameRes(id: String): Int? = when (id) {
    "general-win" -> R.string.preset_general
    "dualsense-pad" -> R.string.preset_ps5
    "vibe-win" -> R.string.preset_vibe
    "csp-win" -> R.string.preset_clip
    "capcut-win" -> R.string.preset_capcut
    "hsz-win" -> R.string.preset_huashijie
    "hsz-win-v2" -> R.string.preset_huashijie_v2
    "hsz-ipad" -> R.string.preset_huashijie_ipad
    "hsz-ipad-v2" -> R.string.preset_huashijie_v2_ipad
    "resolve-win" -> R.string.preset_resolve
    "macro-copy-paste" -> R.string.macro_copy_paste
    "macro-save-new-layer" -> R.string.macro_save_new_layer
    else -> null
}

@Composable
fun presetShortName(name: String): String {
    val general = stringResource(R.string.preset_general)
    val ps5 = stringResource(R.string.preset_ps5)
    val vibe = stringResource(R.string.preset_vibe)
    val clip = stringResource(R.string.preset_clip)
    val capcut = stringResource(R.string.preset_capcut)
    val resolve = stringResource(R.string.preset_resolve)
    val huashijie = stringResource(R.string.preset_huashijie)
    // The resolved strings are remember keys, so a locale change that alters any of them rebuilds
    // the cached name even when name is unchanged.
    return remember(name, general, ps5, vibe, clip, capcut, resolve, huashijie) {
        // Branches are tested top to bottom and the first match wins, so order is part of the
        // result. A name containing both "Photoshop" and "General" yields "Photoshop". Keep this
        // order identical to the Resources overload below, or the two can disagree for the same
        // name.
        when {
            // Product names come back as fixed literals and are not localized, unlike the branches
            // that read a string resource.
            name.contains("Photoshop", ignoreCase = true) -> "Photoshop"
            name.contains("Illustrator", ignoreCase = true) -> "Illustrator"
            name.contains("Clip", ignoreCase = true) || name.contains("优动漫") -> clip
            name.contains("Krita", ignoreCase = true) -> "Krita"
            name.contains("Affinity", ignoreCase = true) -> "Affinity"
            name.contains("SAI", ignoreCase = true) -> "SAI"
            name.contains("Vibe", ignoreCase = true) -> vibe
            name.contains("剪映") || name.contains("CapCut", ignoreCase = true) -> capcut
            name.contains("达芬奇") || name.contains("Resolve", ignoreCase = true) -> resolve
            name.contains("画世界") || name.contains("HuaShiJie", ignoreCase = true) -> huashijie
            name.contains("通用", ignoreCase = true) || name.contains("General", ignoreCase = true) -> general
            name.contains("手柄", ignoreCase = true) || name.contains("DualSense", ignoreCase = true) || name.contains("PS5", ignoreCase = true) -> ps5
            else -> name.take(20)
        }
    }
}

/**
 * Non-composable twin of the function above, for callers that hold only Resources. It has the same
 * branch order and the same 20-character fallback.
 */
fun presetShortName(name: String, res: Resources): String = when {
    name.contains("Photoshop", ignoreCase = true) -> "Photoshop"
    name.contains("Illustrator", ignoreCase = true) -> "Illustrator"
    name.contains("Clip", ignoreCase = true) || name.contains("优动漫") -> res.getString(R.string.preset_clip)
    name.contains("Krita", ignoreCase = true) -> "Krita"
    name.contains("Affinity", ignoreCase = true) -> "Affinity"
    name.contains("SAI", ignoreCase = true) -> "SAI"
    name.contains("Vibe", ignoreCase = true) -> res.getString(R.string.preset_vibe)
    name.contains("剪映") || name.contains("CapCut", ignoreCase = true) -> res.getString(R.string.preset_capcut)
    name.contains("达芬奇") || name.contains("Resolve", ignoreCase = true) -> res.getString(R.string.preset_resolve)
    name.contains("画世界") || name.contains("HuaShiJie", ignoreCase = true) -> res.getString(R.string.preset_huashijie)
    name.contains("通用", ignoreCase = true) || name.contains("General", ignoreCase = true) -> res.getString(R.string.preset_general)
    name.contains("手柄", ignoreCase = true) || name.contains("DualSense", ignoreCase = true) || name.contains("PS5", ignoreCase = true) -> res.getString(R.string.preset_ps5)
    else -> name.take(20)
}

/** 将注入按钮预设文案本地化 */
fun localizeInjectText(raw: String, res: Resources): String {
    // Matching ignores surrounding whitespace, but unmatched input is returned as given, not
    // trimmed. For example, " 继续 " is localized, while " 自定义 " comes back with its spaces.
    return when (raw.trim()) {
        "继续" -> res.getString(R.string.vibe_inject_continue)
        "再改一版" -> res.getString(R.string.vibe_inject_revise)
        "解释一下这段代码" -> res.getString(R.string.vibe_inject_explain)
        "好的" -> res.getString(R.string.vibe_inject_ok)
        else -> raw
    }
}

@Composable
fun rememberLocalizedActionTemplates(): List<ActionTemplate> {
    val ctx = LocalContext.current
    val res = ctx.resources
    val localeTag = ctx.resources.configuration.locales[0]?.toLanguageTag().orEmpty()
    // Keyed only on the locale, so the whole list is rebuilt once per language change and not on
    // every recomposition.
    return remember(localeTag) { buildLocalizedActionTemplates(res) }
}

private fun localized(res: Resources, @StringRes id: Int): String = res.getString(id)

private fun template(label: String, action: KeyAction): ActionTemplate =
    ActionTemplate(label, action)

/**
 * Builds an action from keys only, with no modifiers passed.
 */
private fun keyAction(label: String, vararg keys: Int) =
    KeyAction(keys = keys.toList(), label = label)

/**
 * If no keys are passed, the action holds only the modifiers. The first four templates rely on
 * this.
 */
private fun modifiedKeyAction(label: String, modifiers: List<ModifierKey>, vararg keys: Int) =
    KeyAction(modifiers, keys.toList(), label)

/**
 * The list order is the order the templates are shown in. The same key number can appear several
 * times with different modifiers as separate actions. For example, 47 appears with no modifier,
 * with SHIFT, and with ALT.
 */
fun buildLocalizedActionTemplates(res: Resources): List<ActionTemplate> = listOf(
    template(localized(res, R.string.tpl_ctrl_hold), modifiedKeyAction("Ctrl", listOf(ModifierKey.CTRL))),
    template(localized(res, R.string.tpl_shift_hold), modifiedKeyAction("Shift", listOf(ModifierKey.SHIFT))),
    template(localized(res, R.string.tpl_alt_hold), modifiedKeyAction("Alt", listOf(ModifierKey.ALT))),
    template(localized(res, R.string.tpl_win_hold), modifiedKeyAction("Win", listOf(ModifierKey.GUI))),
    template(localized(res, R.string.tpl_undo), modifiedKeyAction(localized(res, R.string.key_undo), listOf(ModifierKey.CTRL), 29)),
    template(localized(res, R.string.tpl_redo_shift), modifiedKeyAction(localized(res, R.string.key_redo), listOf(ModifierKey.CTRL, ModifierKey.SHIFT), 29)),
    template(localized(res, R.string.tpl_redo_y), modifiedKeyAction(localized(res, R.string.key_redo), listOf(ModifierKey.CTRL), 28)),
    template(localized(res, R.string.tpl_save), modifiedKeyAction(localized(res, R.string.key_save), listOf(ModifierKey.CTRL), 22)),
    template(localized(res, R.string.tpl_copy), modifiedKeyAction(localized(res, R.string.key_copy), listOf(ModifierKey.CTRL), 6)),
    template(localized(res, R.string.tpl_paste), modifiedKeyAction(localized(res, R.string.key_paste), listOf(ModifierKey.CTRL), 25)),
    template(localized(res, R.string.tpl_cut), modifiedKeyAction(localized(res, R.string.key_cut), listOf(ModifierKey.CTRL), 27)),
    template(localized(res, R.string.tpl_select_all), modifiedKeyAction(localized(res, R.string.key_select_all), listOf(ModifierKey.CTRL), 4)),
    template(localized(res, R.string.tpl_deselect), modifiedKeyAction(localized(res, R.string.key_deselect), listOf(ModifierKey.CTRL), 7)),
    template(localized(res, R.string.tpl_free_transform), modifiedKeyAction(localized(res, R.string.key_transform), listOf(ModifierKey.CTRL), 23)),
    template(localized(res, R.string.tpl_new_layer), modifiedKeyAction(localized(res, R.string.key_new_layer), listOf(ModifierKey.CTRL, ModifierKey.SHIFT), 17)),
    template(localized(res, R.string.tpl_dup_layer), modifiedKeyAction(localized(res, R.string.key_dup_layer), listOf(ModifierKey.CTRL), 13)),
    template(localized(res, R.string.tpl_merge_layer), modifiedKeyAction(localized(res, R.string.key_merge), listOf(ModifierKey.CTRL), 8)),
    template(localized(res, R.string.tpl_brush), keyAction(localized(res, R.string.key_brush), 5)),
    template(localized(res, R.string.tpl_eraser), keyAction(localized(res, R.string.key_eraser), 8)),
    template(localized(res, R.string.tpl_pen), keyAction(localized(res, R.string.key_pen), 19)),
    template(localized(res, R.string.tpl_pencil), keyAction(localized(res, R.string.key_pencil), 17)),
    template(localized(res, R.string.tpl_lasso), keyAction(localized(res, R.string.key_lasso), 15)),
    template(localized(res, R.string.tpl_marquee), keyAction(localized(res, R.string.key_marquee), 16)),
    template(localized(res, R.string.tpl_move), keyAction(localized(res, R.string.key_move), 25)),
    template(localized(res, R.string.tpl_hand), keyAction(localized(res, R.string.key_hand), 11)),
    template(localized(res, R.string.tpl_eyedropper), keyAction(localized(res, R.string.key_eyedropper), 12)),
    template(localized(res, R.string.tpl_fill), keyAction(localized(res, R.string.key_bucket), 10)),
    template(localized(res, R.string.tpl_clone), keyAction(localized(res, R.string.key_stamp), 22)),
    template(localized(res, R.string.tpl_crop), keyAction(localized(res, R.string.key_crop), 6)),
    template(localized(res, R.string.tpl_swap_colors), keyAction(localized(res, R.string.key_swap), 27)),
    template(localized(res, R.string.tpl_default_colors), keyAction(localized(res, R.string.key_default_bw), 7)),
    template(localized(res, R.string.tpl_space_hand), keyAction(localized(res, R.string.key_hand), 44)),
    template(localized(res, R.string.tpl_enter), keyAction(localized(res, R.string.key_ok), 40)),
    template(localized(res, R.string.tpl_esc), keyAction(localized(res, R.string.key_cancel), 41)),
    template(localized(res, R.string.tpl_tab_panels), keyAction(localized(res, R.string.key_panels), 43)),
    template(localized(res, R.string.tpl_brush_down), keyAction(localized(res, R.string.key_brush_minus), 47)),
    template(localized(res, R.string.tpl_brush_up), keyAction(localized(res, R.string.key_brush_plus), 48)),
    template(localized(res, R.string.tpl_hard_down), modifiedKeyAction(localized(res, R.string.key_hardness), listOf(ModifierKey.SHIFT), 47)),
    template(localized(res, R.string.tpl_hard_up), modifiedKeyAction(localized(res, R.string.key_hardness), listOf(ModifierKey.SHIFT), 48)),
    template(localized(res, R.string.tpl_opacity_100), keyAction(localized(res, R.string.key_opacity_100), 39)),
    template(localized(res, R.string.tpl_opacity_50), keyAction(localized(res, R.string.key_opacity_50), 34)),
    template(localized(res, R.string.tpl_fit_screen), modifiedKeyAction(localized(res, R.string.key_fit_screen), listOf(ModifierKey.CTRL), 39)),
    template(localized(res, R.string.tpl_actual_pixels), modifiedKeyAction(localized(res, R.string.key_actual_pixels), listOf(ModifierKey.CTRL), 30)),
    template(localized(res, R.string.tpl_zoom_in), modifiedKeyAction(localized(res, R.string.key_zoom_in), listOf(ModifierKey.CTRL), 46)),
    template(localized(res, R.string.tpl_zoom_out), modifiedKeyAction(localized(res, R.string.key_zoom_out), listOf(ModifierKey.CTRL), 45)),
    template(localized(res, R.string.tpl_layer_next), modifiedKeyAction(localized(res, R.string.key_layer_next), listOf(ModifierKey.ALT), 48)),
    template(localized(res, R.string.tpl_layer_prev), modifiedKeyAction(localized(res, R.string.key_layer_prev), listOf(ModifierKey.ALT), 47)),
    template(localized(res, R.string.tpl_step_back), modifiedKeyAction(localized(res, R.string.key_step_back), listOf(ModifierKey.CTRL, ModifierKey.ALT), 29)),
    template(localized(res, R.string.tpl_rotate_view), keyAction(localized(res, R.string.key_rotate_view), 21)),
    template("←", keyAction(localized(res, R.string.key_left), 80)),
    template("→", keyAction(localized(res, R.string.key_right), 79)),
    template("↑", keyAction(localized(res, R.string.key_up), 82)),
    template("↓", keyAction(localized(res, R.string.key_down), 81)),
    template(localized(res, R.string.tpl_clear), KeyAction(keys = emptyList(), label = "")),
)
