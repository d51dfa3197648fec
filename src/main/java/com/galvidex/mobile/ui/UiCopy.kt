/*
 * Turns preset ids, preset names, injected prompt text and action labels into display text for the
 * current locale, and builds the list of ready-made key action templates. The plain functions take
 * a Resources and do the work, so they can run outside composition. The @Composable wrappers read
 * the context's Resources and cache the result with remember, so a change of locale rebuilds it.
 * Preset naming checks a fixed id table first, then substring matches on the name, and finally
 * falls back to the name cut to 20 characters. Label localization matches whole strings exactly
 * against a table and returns the raw text when nothing matches; localizeActionLabel adds a filter
 * on ideographs for locales that are not Chinese.
 */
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

/**
 * Composable wrapper that resolves a preset's display name once for each id, name and locale, then
 * caches it. Resources itself is not a remember key, so only a change in id, name or first locale
 * tag makes it compute again.
 */
@Composable
fun localizedPresetName(id: String, name: String): String {
    val ctx = LocalContext.current
    val res = ctx.resources
    // The language tag of the first configured locale acts only as a cache key. The safe call and
    // orEmpty give a string key even when no locale object comes back.
    val localeTag = ctx.resources.configuration.locales[0]?.toLanguageTag().orEmpty()
    // The lambda uses the Resources captured in this composition, so a new locale tag recomputes
    // with the Resources that goes with it.
    return remember(id, name, localeTag) { localizedPresetName(id, name, res) }
}

/**
 * The id table wins over name matching. For example, id "dualsense-pad" with any name, even "My
 * Layout", returns the preset_ps5 string. Ids not in the table fall through to presetShortName, so
 * presets with other ids are labelled from their name.
 */
fun localizedPresetName(id: String, name: String, res: Resources): String {
    val customName = presetNameRes(id)
    if (customName != null) {
        return res.getString(customName)
    }
    // Reached only for ids that presetNameRes does not know. The result then depends on the name
    // alone.
    return presetShortName(name, res)
}

/**
 * Matching is exact and case-sensitive on the whole id. An id that differs in case or has extra
 * whitespace returns null. Each "-v2" and "-ipad" variant has its own resource, and the two macro
 * ids are resolved through the same table.
 */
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

/**
 * Composable counterpart of the Resources overload below. Its branches follow the same order and
 * give the same results, so the two chains must be changed together or composable and plain
 * callers would show different names for the same preset.
 */
@Composable
fun presetShortName(name: String): String {
    // Each of these strings is read during composition. They are all loaded up front, even though
    // at most one is used, so they can serve as remember keys.
    val general = stringResource(R.string.preset_general)
    val ps5 = stringResource(R.string.preset_ps5)
    val vibe = stringResource(R.string.preset_vibe)
    val clip = stringResource(R.string.preset_clip)
    val capcut = stringResource(R.string.preset_capcut)
    val resolve = stringResource(R.string.preset_resolve)
    val huashijie = stringResource(R.string.preset_huashijie)
    // The localized strings are part of the keys, so a locale change that alters any of them
    // recomputes the name even when the name itself has not changed.
    return remember(name, general, ps5, vibe, clip, capcut, resolve, huashijie) {
        when {
            // The first matching branch wins, so order decides overlaps. For example, "Clip
            // Photoshop set" returns the fixed literal from this first branch and not the clip
            // resource. Brand branches return literal text that is never localized; the other
            // branches return resource strings.
            name.contains("Photoshop", ignoreCase = true) -> "Photoshop"
            name.contains("Illustrator", ignoreCase = true) -> "Illustrator"
            // ignoreCase has no effect on CJK literals, so those compare as written. Either kind
            // of match in one branch leads to the same result.
            name.contains("Clip", ignoreCase = true) || name.contains("优动漫") -> clip
            name.contains("Krita", ignoreCase = true) -> "Krita"
            name.contains("Affinity", ignoreCase = true) -> "Affinity"
            name.contains("SAI", ignoreCase = true) -> "SAI"
            name.contains("Vibe", ignoreCase = true) -> vibe
            name.contains("剪映") || name.contains("CapCut", ignoreCase = true) -> capcut
            name.contains("达芬奇") || name.contains("Resolve", ignoreCase = true) -> resolve
            name.contains("画世界") || name.contains("HuaShiJie", ignoreCase = true) -> huashijie
            name.contains("通用", ignoreCase = true) || name.contains("General", ignoreCase = true) -> general
            // This is the last branch before the fallback, which cuts an unmatched name to its
            // first 20 UTF-16 units. A 30-character custom name shows only its first 20; a shorter
            // name, or an empty one, is returned unchanged.
            name.contains("手柄", ignoreCase = true) || name.contains("DualSense", ignoreCase = true) || name.contains("PS5", ignoreCase = true) -> ps5
            else -> name.take(20)
        }
    }
}

/**
 * Same chain and order as the composable overload. Here getString is called only for the branch
 * that matches, which lets localizedPresetName use it without a composition.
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
    // Only surrounding whitespace is trimmed before the exact match, and the untrimmed input is
    // returned when nothing matches. For example, " 继续 " maps to vibe_inject_continue, while "继续吧"
    // comes back unchanged, spaces and all.
    return when (raw.trim()) {
        "继续" -> res.getString(R.string.vibe_inject_continue)
        "再改一版" -> res.getString(R.string.vibe_inject_revise)
        "解释一下这段代码" -> res.getString(R.string.vibe_inject_explain)
        "好的" -> res.getString(R.string.vibe_inject_ok)
        else -> raw
    }
}

/**
 * Building the template list takes dozens of getString calls. Caching it on the locale tag keeps
 * that cost out of every recomposition while still rebuilding it after a language change.
 */
@Composable
fun rememberLocalizedActionTemplates(): List<ActionTemplate> {
    val ctx = LocalContext.current
    val res = ctx.resources
    // Same locale key as localizedPresetName, so both caches are invalidated by the same
    // configuration changes.
    val localeTag = ctx.resources.configuration.locales[0]?.toLanguageTag().orEmpty()
    return remember(localeTag) { buildLocalizedActionTemplates(res) }
}

private fun localized(res: Resources, @StringRes id: Int): String = res.getString(id)

/**
 * Pairs the text shown for choosing a template with the action it stores; the two labels may
 * differ.
 */
private fun template(label: String, action: KeyAction): ActionTemplate =
    ActionTemplate(label, action)

/**
 * Omits modifiers, relying on KeyAction's default for that parameter. Only key codes and a label
 * are set.
 */
private fun keyAction(label: String, vararg keys: Int) =
    KeyAction(keys = keys.toList(), label = label)

/**
 * The arguments are positional, so their order of modifiers, keys and label must match KeyAction's
 * constructor.
 */
private fun modifiedKeyAction(label: String, modifiers: List<ModifierKey>, vararg keys: Int) =
    KeyAction(modifiers, keys.toList(), label)

/**
 * Each template has two labels: the picker text from tpl_* resources and the action label from
 * key_* resources, which stays on the stored action. Different templates can share a key code and
 * differ only in their modifier list, such as 29 alone with Ctrl, with Ctrl and Shift, or with
 * Ctrl and Alt. The first four hold only a modifier, with no keys, and use fixed English labels.
 * The arrow entries use fixed glyphs as picker text. The final entry carries no keys and an empty
 * action label. The numbers are passed through unchanged as key codes.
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

/** Maps known preset labels (in several languages) to localized key names; unknown labels come back unchanged. */
fun localizeKnownLabel(raw: String, res: Resources): String = when (raw) {
        "\u4ea4\u6362\u524d\u666f\u8272", "\u4ea4\u6362", "\u5207\u66ff", "\u6362\u8272", "\uc804\ud658", "Swap",
        "\u4ea4\u6362\u8272", "\u4ea4\u6362\u989c\u8272", "\u989c\u8272\u5207\u6362" ->
            res.getString(R.string.key_swap)
        "\u7b14\u5237+10%", "\u7b14\u5237-10%", "\u7b14\u5237+1%", "\u7b14\u5237+5%", "\u7b14\u5237-1%",
        "\u7b14\u5237-5%", "\u7b14\u5237+", "\u7b14\u5237-", "\u7b14\u5f84+", "\u7b14\u5f84-",
        "\u7b14\u5237\u5927+", "\u7b14\u5237\u5c0f-",
        "\u753b\u7b14", "\u7b14\u5237", "\u30d6\u30e9\u30b7", "\u753b\u7b14+", "\u753b\u7b14-", "\u753b\u7b14\u4e2d",
        "\u7b14\u5237\u5927", "\u7b14\u5237\u5c0f", "\ube0c\ub7ec\uc2dc", "Brush", "\u52a8\u4f5c1\u4e2d",
        "\u753b\u7b14\u5927\u5c0f" ->
            res.getString(R.string.key_brush)
        "Pencil", "\u94c5\u7b14" -> res.getString(R.string.key_pencil)
        "Rotate", "\u65cb\u8f6c", "\u73af\u7ed5\u4e0a", "\u73af\u7ed5\u4e0b", "\u73af\u7ed5\u53f3", "\u73af\u7ed5\u5de6",
        "\u590d\u4f4d\u65cb\u8f6c", "\u590d\u4f4d\u89c6\u56fe", "\u65cb\u8f6c\u753b\u5e03", "\u65cb\u8f6c\u89c6\u56fe",
        "\u753b\u5e03\u53f3\u8f6c", "\u753b\u5e03\u5de6\u8f6c", "\u955c\u50cf\u89c6\u56fe" ->
            res.getString(R.string.key_rotate)
        "Smudge", "\u6d82\u62b9", "Smear" -> res.getString(R.string.key_smear)
        "Marquee", "\u9009\u533a", "\u9009\u6846", "\u77e9\u5f62\u9009\u6846" -> res.getString(R.string.key_marquee)
        "Command", "\u547d\u4ee4" -> res.getString(R.string.key_command)
        "Transform", "\u53d8\u6362", "\u81ea\u7531\u53d8\u5f62", "\u81ea\u7531\u53d8\u6362" ->
            res.getString(R.string.key_transform)
        "\u64ad\u653e/\u6682\u505c", "OK", "\u5e94\u7528", "\u64ad\u653e", "\u786e\u5b9a", "\u786e\u8ba4", "\ud655\uc778" ->
            res.getString(R.string.key_ok)
        "\u5341\u5b57\u00b7\u5b57\u4e0a", "\u4e0a", "\u5b57\u4e0a", "\u5b57 \u4e0a", "\u65b9\u5411 \u4e0a" ->
            res.getString(R.string.key_up)
        "\u5341\u5b57\u00b7\u5b57\u4e0b", "\u4e0b", "\u5b57\u4e0b", "\u5b57 \u4e0b", "\u65b9\u5411 \u4e0b" ->
            res.getString(R.string.key_down)
        "\u5341\u5b57\u00b7\u5b57\u53f3", "\u53f3", "\u5b57\u53f3", "\u5b57 \u53f3", "\u65b9\u5411 \u53f3" ->
            res.getString(R.string.key_right)
        "\u5341\u5b57\u00b7\u5b57\u5de6", "\u5de6", "\u5b57\u5de6", "\u5b57 \u5de6", "\u65b9\u5411 \u5de6" ->
            res.getString(R.string.key_left)
        "\u6d53\u5ea6100%", "\u900f\u660e", "\u4e0d\u900f\u660e", "Opacity", "\u4e0d\u900f\u660e+", "\u4e0d\u900f\u660e-",
        "\u6d53\u5ea650%", "\u900f\u660e\u5ea6+", "\u900f\u660e\u5ea6-", "\u4e0d\u900f\u660e100%", "\u4e0d\u900f\u660e50%" ->
            res.getString(R.string.key_opacity)
        "\u65b9\u5411  D-PAD", "\u65b9\u5411", "D-PAD", "D-Pad" -> res.getString(R.string.key_dpad)
        "Touchpad", "\u89e6\u63a7\u677f" -> res.getString(R.string.key_touchpad)
        "\u5857\u308a\u3064\u3076\u3057", "\u586b\u5145", "\u586b\u5145\u4e2d", "\u6cb9\u6f06\u6876", "\ud398\uc778\ud2b8",
        "\u52a8\u4f5c3\u4e2d", "Bucket" ->
            res.getString(R.string.key_bucket)
        "\uc190", "\u6293\u624b", "Hand", "\u30cf\u30f3\u30c9", "Hand tool" -> res.getString(R.string.key_hand)
        "Cut", "\u526a\u5207", "\u5220\u884c", "\u5220\u9664", "\u5207\u308a\u53d6\u308a", "\uc798\ub77c\ub0b4\uae30" ->
            res.getString(R.string.key_cut)
        "Mic", "\u8bed\u97f3", "\u9ea6\u514b", "\u30de\u30a4\u30af", "\ub9c8\uc774\ud06c" -> res.getString(R.string.key_mic)
        "Pen", "\u94a2\u7b14" -> res.getString(R.string.key_pen)
        "\u4e0a\u5c42", "\u4e0b\u5c42", "\u4e0a\u4e00\u56fe\u5c42", "\u4e0b\u4e00\u56fe\u5c42", "\u524d\u79fb\u4e00\u5c42",
        "\u540e\u79fb\u4e00\u5c42", "\u56fe\u5c42\u4e0a\u79fb", "\u56fe\u5c42\u4e0b\u79fb" ->
            res.getString(R.string.key_layer)
        "\u4eff\u5236", "\u56fe\u7ae0", "\uc2a4\ud0ec\ud504", "Clone", "Stamp", "\u30b9\u30bf\u30f3\u30d7",
        "\u4eff\u5236\u56fe\u7ae0" ->
            res.getString(R.string.key_stamp)
        "\u4fdd\u5b58", "\uc800\uc7a5", "Save" -> res.getString(R.string.key_save)
        "\u518d\u6539", "\u518d\u6539\u21b5", "\u518d\u6539\u4e00\u7248" -> res.getString(R.string.key_revise)
        "\u5230\u5e95" -> res.getString(R.string.key_to_end)
        "\u5168\u89c8", "\u9002\u5e94", "\u9002\u914d", "\u9002\u5408\u753b\u9762", "\u9002\u5408\u7a97\u53e3",
        "\u9002\u5e94\u5c4f\u5e55", "\u9002\u5e94\u753b\u9762", "\u9002\u5e94\u7a97\u53e3" ->
            res.getString(R.string.key_fit_screen)
        "\u5168\u9009", "Select all" -> res.getString(R.string.key_select_all)
        "\u5408\u5e76", "Merge", "\u5408\u5e76\u56fe\u5c42" -> res.getString(R.string.key_merge)
        "\u53d6\u6d88", "Cancel" -> res.getString(R.string.key_cancel)
        "\u53d6\u8272", "\u5438\u7ba1", "\u5438\u7ba1\u4e2d", "\u30b9\u30dd\u30a4\u30c8", "\u989c\u8272\u5438\u53d6",
        "\u989c\u8272\u53d6\u6837", "Eyedropper", "\uc2a4\ud3ec\uc774\ub4dc" ->
            res.getString(R.string.key_eyedropper)
        "\u53cd\u9009", "\u53d6\u6d88\u9009", "\u53d6\u6d88\u9009\u533a", "\u53d6\u6d88\u9009\u62e9", "\u89e3\u9664\u9009\u62e9" ->
            res.getString(R.string.key_deselect)
        "\u56de\u8f66", "\uc785\ub825", "Enter" -> res.getString(R.string.key_enter)
        "\u590d\u5236", "\ubcf5\uc0ac", "Copy", "\u30b3\u30d4\u30fc" -> res.getString(R.string.key_copy)
        "\u5927\u5c0f", "Size", "\u7b14\u5237\u5927\u5c0f", "\u7b14\u5237\u5927\u5c0f  SIZE" -> res.getString(R.string.key_size)
        "\u597d\u7684", "\u597d\u7684\u21b5" -> res.getString(R.string.key_ok_prompt)
        "\u5957\u7d22", "Lasso" -> res.getString(R.string.key_lasso)
        "\u6362\u884c" -> res.getString(R.string.key_newline)
        "\u6539\u540d" -> res.getString(R.string.key_rename)
        "\u653e\u5927" -> res.getString(R.string.key_zoom_in)
        "\u64a4\u9500", "Undo", "\uc2e4\ud589 \ucde8\uc18c", "\u5143\u306b\u623b\u3059" -> res.getString(R.string.key_undo)
        "\u524d\u8fdb\u4e00\u6b65", "\u540e\u9000\u4e00\u6b65", "\u591a\u6b65\u64a4\u9500" -> res.getString(
            if (raw.contains("\u524d")) R.string.key_redo else R.string.key_undo,
        )
        "\u6a61\u76ae", "\u6a61\u76ae\u4e2d", "\u6a61\u76ae\u64e6", "\uc9c0\uc6b0\uac1c", "\u52a8\u4f5c2\u4e2d",
        "\u6d88\u3057\u30b4\u30e0", "Eraser" ->
            res.getString(R.string.key_eraser)
        "\u6df7\u5408", "Blend" -> res.getString(R.string.key_blend)
        "\u6eda\u52a8" -> res.getString(R.string.key_scroll)
        "\u6ce8\u91ca", "\u6ce8\u91ca\u884c" -> res.getString(R.string.key_comment)
        "\u6d41\u91cf", "Flow" -> res.getString(R.string.key_flow)
        "\u786c\u3055", "\u786c\u5ea6", "\uacbd\ub3c4", "\u786c\u5ea6+", "\u786c\u5ea6-", "Hardness" ->
            res.getString(R.string.key_hardness)
        "\u79fb\u52a8", "\u79fb\u52d5", "\uc774\ub3d9", "Move" -> res.getString(R.string.key_move)
        "\u7a7a\u683c", "Space", "\u30b9\u30da\u30fc\u30b9", "\uc2a4\ud398\uc774\uc2a4" -> res.getString(R.string.key_space)
        "\u7c98\u8d34", "Paste", "\u8cbc\u308a\u4ed8\u3051", "\ubd99\uc5ec\ub123\uae30" -> res.getString(R.string.key_paste)
        "\u7f29\u5c0f" -> res.getString(R.string.key_zoom_out)
        "\u7f29\u653e", "\ud655\ub300", "Zoom", "\u30ba\u30fc\u30e0" -> res.getString(R.string.key_zoom)
        "\u7ee7\u7eed", "\u7ee7\u7eed\u21b5" -> res.getString(R.string.key_continue)
        "\u7ffb\u9875" -> res.getString(R.string.key_page)
        "\u88c1\u526a", "Crop" -> res.getString(R.string.key_crop)
        "\u89e3\u91ca", "\u89e3\u91ca\u21b5", "\u89e3\u91ca\u4e00\u4e0b\u8fd9\u6bb5\u4ee3\u7801" ->
            res.getString(R.string.key_explain)
        "\u9762\u677f", "UI \u663e\u9690", "\u9762\u677f\u663e\u9690" -> res.getString(R.string.key_panels)
        "\u91cd\u505a", "Redo", "\u3084\u308a\u76f4\u3057", "\ub2e4\uc2dc \uc2e4\ud589" -> res.getString(R.string.key_redo)
        "\u4e0a\u79fb\u884c" -> res.getString(R.string.key_line_up)
        "\u4e0b\u79fb\u884c" -> res.getString(R.string.key_line_down)
        "\u547d\u4ee4\u677f" -> res.getString(R.string.key_command_palette)
        "\u5b57\u53f7+" -> res.getString(R.string.key_font_plus)
        "\u5b57\u53f7-" -> res.getString(R.string.key_font_minus)
        "\u65b0\u5bf9\u8bdd" -> res.getString(R.string.key_new_chat)
        "\u65b0\u6587\u4ef6" -> res.getString(R.string.key_new_file)
        "\u8df3\u5b9a\u4e49" -> res.getString(R.string.key_goto_def)
        "\u590d\u5236\u56fe\u5c42" -> res.getString(R.string.key_dup_layer)
        "\u5b9e\u9645\u50cf\u7d20", "\u5b9e\u9645\u5927\u5c0f" -> res.getString(R.string.key_actual_pixels)
        "\u65b0\u5efa\u56fe\u5c42" -> res.getString(R.string.key_new_layer)
        "\u9ed8\u8ba4\u9ed1\u767d" -> res.getString(R.string.key_default_bw)
        else -> raw
    }

/** Localized label for an action; untranslated CJK text is hidden outside Chinese locales. */
fun localizeActionLabel(raw: String, res: Resources): String {
    // A blank input returns empty text rather than a per-control fallback, because this function
    // has no control id to fall back on.
    if (raw.isBlank()) return ""
    // Matching is on the exact whole string with no trimming or cutting here. Callers must pass
    // already cleaned text, or a label such as "Undo (Ctrl+Z)" will not match.
    val localized = localizeKnownLabel(raw, res)
    // Any table hit is returned at once, in every locale, even when it contains ideographs. If a
    // table translation happens to equal the input, the code cannot tell it apart from a miss, so
    // it falls through to the ideograph check below.
    if (localized != raw) return localized
    // Only the language subtag is compared, so every region or script variant of Chinese counts as
    // Chinese. A missing first locale yields an empty language, which counts as not Chinese and
    // hides unmatched ideograph labels.
    val lang = res.configuration.locales[0]?.language ?: ""
    // Outside Chinese locales, text containing CJK Unified Ideographs that no table entry
    // translated is hidden by returning empty text, where displayLabel would instead substitute
    // the key's default name.
    if (lang != "zh" && raw.any { it.code in 0x4E00..0x9FFF }) return ""
    // Reached for text with no character in U+4E00..U+9FFF in any locale, or for any text in a
    // Chinese locale. Kana and Hangul lie outside that range, so unmatched Japanese kana or Korean
    // labels stay visible, and a label such as "Layer 3" is returned as it is.
    return raw
}
