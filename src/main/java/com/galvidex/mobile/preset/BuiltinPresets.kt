/*
 * Defines the built-in key-binding presets and the rules for folding them into a saved catalog.
 * Each preset maps device controls to key actions built by the ka and kas helpers: btn binds
 * single presses, rot binds a + and a − action, and combo pairs a modifier control with another
 * control. all() is the one ordered list that isBuiltinId, defaultCatalog and mergeInto consult,
 * and each call constructs fresh Preset objects. mergeInto keeps presets the user already saved,
 * adds missing built-ins, drops retired ids and re-picks the active preset when its id is gone.
 */
package com.galvidex.mobile.preset

import java.io.File

/**
 * Every ka and kas overload puts exactly one usage code in keys, and the number of modifiers is
 * fixed by which overload the call resolves to. For example, ka("撤销", ModifierKey.CTRL, 29) picks
 * the one-modifier form and gives modifiers [CTRL] with keys [29]. This form gives an empty
 * modifier list.
 */
internal fun ka(label: String, key: Int) =
    KeyAction(keys = listOf(key), label = label)

/**
 * One-modifier form. Its modifiers list holds just m1.
 */
internal fun ka(label: String, m1: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1), keys = listOf(key), label = label)

/**
 * Two-modifier form that keeps call order. ka("重做", CTRL, SHIFT, 29) gives modifiers [CTRL, SHIFT]
 * and keys [29].
 */
internal fun ka(label: String, m1: ModifierKey, m2: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2), keys = listOf(key), label = label)

/**
 * Three-modifier form. It is private, so only code in this file can reach it. The Photoshop combo
 * that needs three modifiers builds its KeyAction directly instead.
 */
private fun ka(label: String, m1: ModifierKey, m2: ModifierKey, m3: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2, m3), keys = listOf(key), label = label)

/**
 * kas mirrors ka but also sets symbolId. In the v2 presets the same symbolId can appear on several
 * actions, such as "brush" on both knob directions, so the id does not identify a single action.
 */
internal fun kas(label: String, symbolId: String, key: Int) =
    KeyAction(keys = listOf(key), label = label, symbolId = symbolId)

/**
 * One-modifier kas form. It fills modifiers the same way as the matching ka overload.
 */
internal fun kas(label: String, symbolId: String, m1: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1), keys = listOf(key), label = label, symbolId = symbolId)

/**
 * Two-modifier kas form. Modifiers stay in call order, as in ka.
 */
internal fun kas(label: String, symbolId: String, m1: ModifierKey, m2: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2), keys = listOf(key), label = label, symbolId = symbolId)

/**
 * Private three-modifier kas form, callable only from this file.
 */
private fun kas(label: String, symbolId: String, m1: ModifierKey, m2: ModifierKey, m3: ModifierKey, key: Int) =
    KeyAction(modifiers = listOf(m1, m2, m3), keys = listOf(key), label = label, symbolId = symbolId)

/**
 * Holds no mutable state. Every preset function constructs new objects on each call, so two calls
 * to all() never hand back shared Preset instances.
 */
object BuiltinPresets {
    // Rebuilds all 18 built-in presets and scans their ids in order. The retired ids csp2-win,
    // hsz-ipad and hsz-ipad-v2 all return false, because none of them is produced by all().
    fun isBuiltinId(id: String): Boolean = all().any { it.id == id }

    /** 合并时从已保存目录中移除的旧内置预设 id。 */
    private val retiredBuiltinIds: Set<String> = setOf("csp2-win", "hsz-ipad", "hsz-ipad-v2")

    // The order matters. mergeInto lays out every merged catalog in exactly this order and puts
    // user-only presets after the last entry. Dropping a function from this list makes its id
    // non-builtin for isBuiltinId and stops mergeInto from restoring it. Adding one makes
    // mergeInto insert it into every saved catalog that lacks its id.
    fun all(): List<Preset> = listOf(
        vibeCodingWindows(),
        generalWindows(),
        dualSenseGamepad(),
        photoshopWindows(),
        illustratorWindows(),
        clipStudioWindows(),
        kritaWindows(),
        affinityPhotoWindows(),
        saiWindows(),
        procreateIpad(),
        capcutWindows(),
        afterEffectsWindows(),
        blenderWindows(),
        premiereWindows(),
        resolveWindows(),
        zbrushWindows(),
        huaShiJieWindows(),
        huaShiJieWindowsV2(),
    )

    // Fresh catalog holding every built-in in all() order, stamped with the current schema. The
    // active id is read from photoshopWindows(), so it follows any change to that preset's id, the
    // same way the fallback in mergeInto does.
    fun defaultCatalog(): PresetCatalog =
        PresetCatalog(
            activePresetId = photoshopWindows().id,
            presets = all(),
            schemaVersion = PresetCatalog.CURRENT_SCHEMA,
        )

    /** 旧目录只补缺少的内置预设，不覆盖用户已修改的同 id 预设。 */
    fun mergeInto(catalog: PresetCatalog): PresetCatalog {
        // Retired ids are removed first, so a saved preset with one of them is discarded even if
        // the user edited it, and the active-id check below can no longer find it. Worked example:
        // saved presets [my, ps-win (edited), csp2-win] with csp2-win active become [my, ps-win]
        // here.
        val cleaned = catalog.presets.filter { it.id !in retiredBuiltinIds }
        // associateBy builds an insertion-ordered map. If the saved list repeats an id, the later
        // preset replaces the value while the slot of the first occurrence is kept.
        val merged = cleaned.associateBy { it.id }.toMutableMap()
        // Counts inserted built-ins only for the log record below. It has no effect on the
        // returned catalog.
        var inserted = 0
        // Only ids missing from the saved catalog are filled in, so a user's edited ps-win is
        // never overwritten by the built-in. In the example, 17 of the 18 built-ins are missing,
        // so inserted ends at 17.
        for (builtin in all()) {
            if (!merged.containsKey(builtin.id)) {
                merged[builtin.id] = builtin
                inserted++
            }
        }
        // remove() returns each built-in id's preset, saved or just inserted, in all() order and
        // takes it out of the map. merged.values is then left holding only user-only ids, in their
        // saved order. The example yields the 18 built-ins, with the edited ps-win in Photoshop's
        // slot, followed by my, for 19 presets.
        val orderedPresets = all().mapNotNull { merged.remove(it.id) } + merged.values
        // The saved active id survives only if it is still present after retirement. Any built-in
        // id always survives, because every built-in is now in orderedPresets. In the example
        // csp2-win was retired, so the active id falls back to ps-win.
        val activeId =
            if (orderedPresets.any { it.id == catalog.activePresetId }) {
                catalog.activePresetId
            } else {
                photoshopWindows().id
            }
        // copy keeps every other field of the saved catalog. It replaces only the active id and
        // the preset list, and it always stamps the current schema whatever version the catalog
        // came from.
        val result =
            catalog.copy(
                activePresetId = activeId,
                presets = orderedPresets,
                schemaVersion = PresetCatalog.CURRENT_SCHEMA,
            )
        // Diagnostic block. runCatching swallows any exception raised while building or writing
        // the record, so the merge result is returned the same either way.
        runCatching {
            // Label of the TOP binding in the saved Photoshop preset. It is null when that preset,
            // its TOP binding or its action is absent.
            val photoshopTopBefore =
                catalog.presets
                    .firstOrNull { it.id == "ps-win" }
                    ?.bindings
                    ?.firstOrNull { it.controlId == ControlId.TOP }
                    ?.action
                    ?.label
            // Same lookup on the merged catalog. When the saved catalog already had ps-win, this
            // is the saved preset itself, so both labels are equal.
            val photoshopTopAfter =
                result.presets
                    .firstOrNull { it.id == "ps-win" }
                    ?.bindings
                    ?.firstOrNull { it.controlId == ControlId.TOP }
                    ?.action
                    ?.label
            // Builds one newline-terminated JSON record holding both schema versions, the inserted
            // count, the saved and merged preset counts and the two TOP labels. preservedPsTop is
            // true when the labels match or the saved label was null. keptExisting is the saved
            // count before retired ids were dropped, so the example records 3 there and 19 as
            // outCount.
            val payload =
                "{\"sessionId\":\"19d661\",\"runId\":\"merge-runtime\",\"hypothesisId\":\"H-merge\"," +
                    "\"location\":\"BuiltinPresets.kt:mergeInto\",\"message\":\"mergeInto\"," +
                    "\"timestamp\":${System.currentTimeMillis()}," +
                    "\"data\":{\"beforeSchema\":${catalog.schemaVersion},\"afterSchema\":${result.schemaVersion}," +
                    "\"inserted\":$inserted,\"keptExisting\":${catalog.presets.size},\"outCount\":${result.presets.size}," +
                    "\"psTopBefore\":\"$photoshopTopBefore\",\"psTopAfter\":\"$photoshopTopAfter\"," +
                    "\"preservedPsTop\":${photoshopTopBefore == photoshopTopAfter || photoshopTopBefore == null}}}\n"
            // Appends the record to each of two fixed file locations, creating parent directories
            // first. Each write has its own runCatching, so a failure on the first location does
            // not stop the attempt on the second.
            listOf(
                File("c:\\Users\\devuser\\Desktop\\fe\\tourbox-手机版\\.cursor\\debug-19d661.log"),
                File("T:\\.cursor\\debug-19d661.log"),
            ).forEach { file -> runCatching { file.parentFile?.mkdirs(); file.appendText(payload) } }
        }
        // result is built before the diagnostic block and is not changed by it.
        return result
    }

    /** PS5 DualSense 手柄映射（键码为 HID 用法码）。 */
    fun dualSenseGamepad(): Preset = Preset(
        id = "dualsense-pad",
        name = "PS5 手柄",
        platform = Platform.WINDOWS,
        appHint = "HID Gamepad",
        bindings = listOf(
            // 方向键（按住重复）
            btn(ControlId.UP, ka("↑", 82), PressMode.HOLD),
            btn(ControlId.DOWN, ka("↓", 81), PressMode.HOLD),
            btn(ControlId.LEFT, ka("←", 80), PressMode.HOLD),
            btn(ControlId.RIGHT, ka("→", 79), PressMode.HOLD),
            // 动作键：△ = C，○ = F，× = Space，□ = R
            btn(ControlId.C4, ka("△", 6), PressMode.TAP),
            btn(ControlId.C3, ka("○", 9), PressMode.TAP),
            // × 按住重复
            btn(ControlId.C1, ka("×", 44), PressMode.HOLD),
            btn(ControlId.C2, ka("□", 21), PressMode.TAP),
            // 肩键：L1 = Q，R1 = E
            btn(ControlId.L1, ka("L1", 20), PressMode.TAP),
            btn(ControlId.L2, ka("R1", 8), PressMode.TAP),
            btn(ControlId.TALL, KeyAction(modifiers = listOf(ModifierKey.LEFT_SHIFT), label = "L2"), PressMode.HOLD),
            btn(ControlId.SHORT, KeyAction(modifiers = listOf(ModifierKey.LEFT_CTRL), label = "R2"), PressMode.HOLD),
            btn(ControlId.N2, ka("Create", 43), PressMode.TAP),
            // Options = Esc
            btn(ControlId.N1, ka("Options", 41), PressMode.TAP),
            btn(ControlId.PROP, ka("触控板", 16), PressMode.TAP),
            btn(
                ControlId.M1,
                KeyAction(
                    modifiers = listOf(ModifierKey.LEFT_GUI),
                    label = "PS"
                ),
                PressMode.TAP
            ),
            // 摇杆：L stick = W，R stick = I（按住重复）
            btn(ControlId.KNOB, ka("L stick", 26), PressMode.HOLD),
            btn(ControlId.KNOB_BUTTON, ka("L3", 25), PressMode.TAP),
            btn(ControlId.E1, ka("R stick", 12), PressMode.HOLD),
            btn(ControlId.DIAL_BUTTON, ka("R3", 6), PressMode.TAP),
        ),
        emptyList(),
        emptyList(),
    )

    /**
     * Text actions with submitAfter = true type the string and then send Enter, so each one submits a
     * chat reply with a single press.
     */
    fun vibeCodingWindows(): Preset = Preset(
        id = "vibe-win",
        name = "Vibe Coding",
        platform = Platform.WINDOWS,
        appHint = "Cursor / Chat",
        bindings = listOf(
            // 三大确认/继续：输入文字并回车
            btn(ControlId.TOP, KeyAction(label = "继续↵", injectText = "Continue", submitAfter = true)),
            btn(ControlId.PROP, KeyAction(label = "好的↵", injectText = "OK", submitAfter = true)),
            btn(ControlId.N1, KeyAction(label = "再改↵", injectText = "Revise this", submitAfter = true)),
            btn(ControlId.N2, KeyAction(label = "解释↵", injectText = "Explain this code", submitAfter = true)),
            // 转轮：上下滚动一行 · 摇杆翻页 · 中键底
            rot(ControlId.L1, ka("滚动", 81), ka("滚动", 82)),
            rot(ControlId.SCROLL, ka("翻页", 78), ka("翻页", 75)),
            btn(ControlId.SCROLL_BUTTON, ka("到底", ModifierKey.CTRL, 77)),
            // 字号 / 移动行 / 新对话
            rot(ControlId.DIAL, ka("字号+", ModifierKey.CTRL, 46), ka("字号-", ModifierKey.CTRL, 45)),
            rot(ControlId.KNOB, ka("下移行", ModifierKey.ALT, 81), ka("上移行", ModifierKey.ALT, 82)),
            btn(ControlId.DIAL_BUTTON, ka("新对话", ModifierKey.CTRL, 15)),
            btn(ControlId.KNOB_BUTTON, ka("回车", 40)),
            // 方向键：编辑
            btn(ControlId.UP, ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.DOWN, ka("注释", ModifierKey.CTRL, 56)),
            btn(ControlId.LEFT, ka("保存", ModifierKey.CTRL, 22)),
            btn(ControlId.RIGHT, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            // 编辑动作
            btn(ControlId.C1, ka("换行", ModifierKey.SHIFT, 40)),
            btn(ControlId.C2, ka("复制", ModifierKey.CTRL, 6)),
            btn(ControlId.C3, ka("粘贴", ModifierKey.CTRL, 25)),
            btn(ControlId.C4, ka("撤销", ModifierKey.CTRL, 29)),
            // 拇指
            btn(ControlId.SHORT, KeyAction(label = "麦克")),
            btn(ControlId.TALL, ka("Tab", 43)),
            btn(ControlId.SIDE, ka("Esc", 41)),
            // 命令板 / 新文件
            btn(ControlId.M1, ka("命令板", ModifierKey.CTRL, ModifierKey.SHIFT, 19)),
            btn(ControlId.L2, ka("新文件", ModifierKey.CTRL, 17)),
            btn(ControlId.V3, ka("跳定义", 69)),
            btn(ControlId.V4, ka("改名", 59)),
        ),
        // 侧键组合
        listOf(
            combo(ControlId.SIDE, ControlId.C1, ka("删行", ModifierKey.CTRL, ModifierKey.SHIFT, 14)),
            combo(ControlId.SIDE, ControlId.C2, ka("复制行", ModifierKey.SHIFT, ModifierKey.ALT, 81)),
            combo(ControlId.SIDE, ControlId.C3, ka("注释行", ModifierKey.CTRL, 56)),
            combo(ControlId.SIDE, ControlId.C4, ka("格式化", ModifierKey.SHIFT, ModifierKey.ALT, 9)),
            combo(ControlId.SIDE, ControlId.UP, ka("选中同词", ModifierKey.CTRL, 7)),
            combo(ControlId.SIDE, ControlId.DOWN, ka("选中所有", ModifierKey.CTRL, ModifierKey.SHIFT, 15)),
            combo(ControlId.SIDE, ControlId.LEFT, ka("终端", ModifierKey.CTRL, 53)),
            combo(ControlId.SIDE, ControlId.RIGHT, ka("侧栏", ModifierKey.CTRL, 5)),
        ),
    )


    // Key codes are USB HID keyboard usage IDs.
    fun photoshopWindows(): Preset = Preset(
        id = "ps-win", name = "Photoshop", platform = Platform.WINDOWS, appHint = "Photoshop",
        bindings = listOf(
            btn(ControlId.TOP, ka("抓手", 44), PressMode.HOLD),
            btn(ControlId.SIDE, ka("交换颜色", 27), PressMode.TAP),
            rot(ControlId.KNOB, ka("笔刷大+", 48), ka("笔刷小-", 47)),
            btn(ControlId.KNOB_BUTTON, ka("默认黑白", 7)),
            rot(ControlId.SCROLL, ka("放大", ModifierKey.CTRL, 46), ka("缩小", ModifierKey.CTRL, 45)),
            btn(ControlId.SCROLL_BUTTON, ka("适应屏幕", ModifierKey.CTRL, 39)),
            rot(ControlId.DIAL, ka("硬度+", ModifierKey.SHIFT, 48), ka("硬度-", ModifierKey.SHIFT, 47)),
            btn(ControlId.DIAL_BUTTON, ka("复位视图", 41)),
            rot(ControlId.L1, ka("不透明+", 39), ka("不透明-", 34)),
            btn(ControlId.SHORT, ka("画笔", 5)),
            btn(ControlId.TALL,  ka("橡皮", 8)),
            btn(ControlId.V3,    ka("填充", 10)),
            btn(ControlId.V4,    ka("吸管", 12)),
            btn(ControlId.UP,    ka("移动", 25)),
            btn(ControlId.DOWN,  ka("套索", 15)),
            btn(ControlId.LEFT,  ka("吸管", 12)),
            btn(ControlId.RIGHT, ka("涂抹", 21)),
            btn(ControlId.N2,   ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.N1,   ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            btn(ControlId.C1,   ka("变换", ModifierKey.CTRL, 23)),
            btn(ControlId.C2,   ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.C3,   ka("合并", ModifierKey.CTRL, 8)),
            btn(ControlId.C4,   ka("取消", ModifierKey.CTRL, 7)),
            btn(ControlId.PROP, ka("油漆桶", 10)),
            btn(ControlId.L2,   ka("魔棒", 26)),
            btn(ControlId.M1,   ka("新建图层", ModifierKey.CTRL, ModifierKey.SHIFT, 17)),
        ),
        combos = listOf(
            combo(ControlId.SIDE, ControlId.DIAL, ka("旋转视图", 21), ka("旋转视图", 21)),
            combo(ControlId.SIDE, ControlId.KNOB, ka("下一图层", ModifierKey.ALT, 48), ka("上一图层", ModifierKey.ALT, 47)),
            combo(ControlId.SIDE, ControlId.SCROLL, ka("步进放大", ModifierKey.CTRL, ModifierKey.ALT, 46), ka("步进缩小", ModifierKey.CTRL, ModifierKey.ALT, 45)),
            combo(ControlId.TOP, ControlId.KNOB, ka("切换笔刷", 54), ka("切换笔刷", 55)),
            combo(ControlId.TOP, ControlId.SCROLL, ka("后退一步", ModifierKey.CTRL, ModifierKey.ALT, 29), ka("前进一步", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            combo(ControlId.TOP, ControlId.DIAL, ka("不透明+", 39), ka("不透明-", 30)),
            combo(ControlId.SIDE, ControlId.C1, ka("剪切", ModifierKey.CTRL, 27)),
            combo(ControlId.SIDE, ControlId.C2, ka("复制", ModifierKey.CTRL, 6)),
            combo(ControlId.TOP, ControlId.C1, ka("粘贴", ModifierKey.CTRL, 25)),
            combo(ControlId.TOP, ControlId.C2, ka("原位粘贴", ModifierKey.CTRL, ModifierKey.SHIFT, 25)),
            combo(ControlId.SIDE, ControlId.C3, KeyAction(listOf(ModifierKey.CTRL, ModifierKey.SHIFT, ModifierKey.ALT), listOf(8), "盖印可见")),
            combo(ControlId.SIDE, ControlId.C4, ka("合并可见", ModifierKey.CTRL, ModifierKey.SHIFT, 8)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("铅笔", 17)),
            combo(ControlId.SIDE, ControlId.TALL, ka("背景橡皮", ModifierKey.SHIFT, 8)),
            combo(ControlId.SIDE, ControlId.V3, ka("渐变", ModifierKey.SHIFT, 10)),
            combo(ControlId.SIDE, ControlId.V4, ka("颜色取样", ModifierKey.SHIFT, 12)),
            combo(ControlId.SIDE, ControlId.UP, ka("路径选择", 4)),
            combo(ControlId.SIDE, ControlId.DOWN, ka("多边形套索", ModifierKey.SHIFT, 15)),
            combo(ControlId.TOP, ControlId.UP, ka("矩形选框", 16)),
            combo(ControlId.TOP, ControlId.DOWN, ka("快速选择", ModifierKey.SHIFT, 26)),
            combo(ControlId.TOP, ControlId.LEFT, ka("减淡", 18)),
            combo(ControlId.TOP, ControlId.RIGHT, ka("历史画笔", 28)),
            combo(ControlId.SIDE, ControlId.M1, ka("通过拷贝新建", ModifierKey.CTRL, 13)),
            combo(ControlId.SIDE, ControlId.L2, ka("快速蒙版", 20)),
            combo(ControlId.SIDE, ControlId.N2, ka("后退一步", ModifierKey.CTRL, ModifierKey.ALT, 29)),
            combo(ControlId.SIDE, ControlId.N1, ka("前进一步", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
        ),
        macros = sampleMacros()
    )

    // Clip Studio layout. Each rot passes the "+"-labelled action first and the "−" one second.
    // KNOB_BUTTON and SCROLL_BUTTON both send Ctrl with usage 39, and the SIDE+DIAL and
    // SIDE+SCROLL combos carry the same 79/80 pair. The combo list starts with the four shared
    // edit combos (SIDE+C1, SIDE+C2, TOP+C1, TOP+C2), and none of the 15 appended combos reuses
    // those pairs.
    fun clipStudioWindows(): Preset = Preset(
        id = "csp-win", name = "优动漫 PAINT / Clip Studio", platform = Platform.WINDOWS, appHint = "CLIPStudioPaint",
        bindings = listOf(
            btn(ControlId.TOP, ka("抓手", 44), PressMode.HOLD),
            btn(ControlId.SIDE, ka("旋转画布", 21)),
            rot(ControlId.KNOB, ka("笔径+", 48), ka("笔径-", 47)),
            btn(ControlId.KNOB_BUTTON, ka("适应屏幕", ModifierKey.CTRL, 39)),
            rot(ControlId.SCROLL, ka("放大", ModifierKey.CTRL, 46), ka("缩小", ModifierKey.CTRL, 45)),
            btn(ControlId.SCROLL_BUTTON, ka("适应画面", ModifierKey.CTRL, 39)),
            rot(ControlId.DIAL, ka("上一笔刷", 54), ka("下一笔刷", 55)),
            btn(ControlId.DIAL_BUTTON, ka("取消", 41)),
            rot(ControlId.L1, ka("不透明+", 39), ka("不透明-", 34)),
            btn(ControlId.SHORT, ka("钢笔", 19)),
            btn(ControlId.TALL, ka("橡皮", 8)),
            btn(ControlId.V3, ka("填充", 10)),
            btn(ControlId.V4, ka("吸管", 12)),

            btn(ControlId.UP, ka("移动图层", 14)),
            btn(ControlId.DOWN, ka("选区", 16)),
            btn(ControlId.LEFT, ka("自动选择", 26)),
            btn(ControlId.RIGHT, ka("套索", 15)),
            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, 28)),
            btn(ControlId.C1, ka("自由变形", ModifierKey.CTRL, 23)),
            btn(ControlId.C2, ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.C3, ka("合并到下一", ModifierKey.CTRL, 8)),
            btn(ControlId.C4, ka("解除选择", ModifierKey.CTRL, 7)),
            btn(ControlId.PROP, ka("回车", 40)),
            btn(ControlId.L2, ka("对象", 18)),
            btn(ControlId.M1, ka("新建图层", ModifierKey.CTRL, ModifierKey.SHIFT, 17)),
        ),
        combos = commonEditCombos() + listOf(
            combo(ControlId.SIDE, ControlId.KNOB, ka("下一图层", ModifierKey.CTRL, ModifierKey.ALT, 48), ka("上一图层", ModifierKey.CTRL, ModifierKey.ALT, 47)),
            combo(ControlId.SIDE, ControlId.DIAL, ka("画布右转", 79), ka("画布左转", 80)),
            combo(ControlId.SIDE, ControlId.SCROLL, ka("画布右转", 79), ka("画布左转", 80)),
            combo(ControlId.TOP, ControlId.SCROLL, ka("旋转画布", ModifierKey.SHIFT, 44), ka("旋转画布", ModifierKey.SHIFT, 44)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("铅笔", 28)),
            combo(ControlId.SIDE, ControlId.TALL, ka("修饰线", 28)),
            combo(ControlId.TOP, ControlId.SHORT, ka("笔刷", 5)),
            combo(ControlId.TOP, ControlId.V3, ka("渐变", ModifierKey.SHIFT, 10)),
            combo(ControlId.SIDE, ControlId.DOWN, ka("套索选区", ModifierKey.SHIFT, 16)),
            combo(ControlId.SIDE, ControlId.RIGHT, ka("折线选区", ModifierKey.CTRL, 16)),
            combo(ControlId.SIDE, ControlId.LEFT, ka("颜色吸取", ModifierKey.SHIFT, 12)),
            combo(ControlId.TOP, ControlId.UP, ka("裁剪", ModifierKey.CTRL, 5)),
            combo(ControlId.TOP, ControlId.RIGHT, ka("文字", 23)),
            combo(ControlId.SIDE, ControlId.L2, ka("尺子", 24)),
            combo(ControlId.SIDE, ControlId.M1, ka("矢量图层", ModifierKey.CTRL, ModifierKey.SHIFT, 17)),
        ),
        macros = sampleMacros()
    )


    // Key codes below are USB HID usage IDs (keyboard page)

// ============ Windows · Krita ============
    fun kritaWindows(): Preset = Preset("krita-win", "Krita", Platform.WINDOWS, "krita",
        listOf(
            btn(ControlId.TOP, ka("平移", 44)),
            btn(ControlId.SIDE, ka("交换颜色", 27)),
            rot(ControlId.KNOB,
                ka("笔刷+", 48),
                ka("笔刷-", 47)),
            btn(ControlId.KNOB_BUTTON, ka("100%", 30)),
            rot(ControlId.SCROLL,
                ka("放大", 46),
                ka("缩小", 45)),
            btn(ControlId.SCROLL_BUTTON, ka("适应窗口", 31)),
            rot(ControlId.DIAL,
                ka("不透明+", 12),
                ka("不透明-", 18)),
            btn(ControlId.DIAL_BUTTON, ka("取消", 41)),
            rot(ControlId.L1,
                ka("颜色变亮", 15),
                ka("颜色变暗", 14)),
            btn(ControlId.SHORT, ka("手绘笔刷", 5)),
            btn(ControlId.TALL, ka("擦除模式", 8)),
            btn(ControlId.V3, ka("填充", 9)),
            btn(ControlId.V4, ka("渐变", 10)),
            btn(ControlId.UP, ka("移动", 23)),
            btn(ControlId.DOWN, ka("轮廓选区", 13)),
            btn(ControlId.LEFT, ka("默认黑白", 7)),
            btn(ControlId.RIGHT, ka("直线", 25)),
            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            btn(ControlId.C1, ka("自由变换", ModifierKey.CTRL, 23)),
            btn(ControlId.C2, ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.C3, ka("合并图层", ModifierKey.CTRL, 8)),
            btn(ControlId.C4, ka("取消选区", ModifierKey.CTRL, ModifierKey.SHIFT, 4)),
            btn(ControlId.PROP, ka("画布独显", 43)),
            btn(ControlId.L2, ka("矩形选区", ModifierKey.CTRL, 21)),
            btn(ControlId.M1, ka("新建图层", 73))
        ),
        commonEditCombos() + listOf(
            combo(ControlId.SIDE, ControlId.KNOB,
                ka("下一图层", ModifierKey.ALT, 48),
                ka("上一图层", ModifierKey.ALT, 47)),
            combo(ControlId.SIDE, ControlId.DIAL,
                ka("画布右转", ModifierKey.CTRL, 48),
                ka("画布左转", ModifierKey.CTRL, 47)),
            combo(ControlId.TOP, ControlId.SCROLL,
                ka("复位旋转", 34),
                ka("镜像视图", 16)),
            combo(ControlId.SIDE, ControlId.SHORT,
                ka("上一笔刷", 56)),
            combo(ControlId.SIDE, ControlId.TALL,
                ka("笔刷设置", 62)),
            combo(ControlId.SIDE, ControlId.LEFT,
                ka("复位黑白", 7)),
            combo(ControlId.TOP, ControlId.UP,
                ka("裁剪", ModifierKey.CTRL, ModifierKey.SHIFT, 27)),
            combo(ControlId.TOP, ControlId.RIGHT,
                ka("文字", ModifierKey.SHIFT, 23)),
            combo(ControlId.SIDE, ControlId.M1,
                ka("复制图层", ModifierKey.CTRL, 13))
        ),
        sampleMacros()
    )

// ============ Windows · Affinity Photo ============
    fun affinityPhotoWindows(): Preset = Preset("affinity-win", "Affinity Photo", Platform.WINDOWS, "Photo",
        listOf(
            // 顶部
            btn(ControlId.TOP, ka("抓手", 44)),
            btn(ControlId.SIDE, ka("交换色", 27)),
            // 旋钮
            rot(ControlId.KNOB,
                ka("笔刷+", 48),
                ka("笔刷-", 47)),
            btn(ControlId.KNOB_BUTTON, ka("100%", ModifierKey.CTRL, 30)),
            // 滚轮
            rot(ControlId.SCROLL,
                ka("放大", ModifierKey.CTRL, 46),
                ka("缩小", ModifierKey.CTRL, 45)),
            btn(ControlId.SCROLL_BUTTON, ka("适应", ModifierKey.CTRL, 39)),
            // 拨轮
            rot(ControlId.DIAL,
                ka("硬度+", ModifierKey.SHIFT, 48),
                ka("硬度-", ModifierKey.SHIFT, 47)),
            btn(ControlId.DIAL_BUTTON, ka("取消", 41)),
            rot(ControlId.L1,
                ka("不透明100%", 39),
                ka("不透明50%", 34)),
            //常用工具
            btn(ControlId.SHORT, ka("画笔", 5)),
            btn(ControlId.TALL, ka("橡皮", 8)),
            btn(ControlId.V3, ka("渐变", 10)),
            btn(ControlId.V4, ka("仿制", 22)),
            btn(ControlId.UP, ka("移动", 25)),
            btn(ControlId.DOWN, ka("自由套索", 15)),
            btn(ControlId.LEFT, ka("取色", 12)),
            btn(ControlId.RIGHT, ka("裁剪", 6)),
            // 宏区
            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            btn(ControlId.C1, ka("变换", ModifierKey.CTRL, 23)),
            btn(ControlId.C2, ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.C3, ka("合并", ModifierKey.CTRL, 8)),
            btn(ControlId.C4, ka("取消选区", ModifierKey.CTRL, 7)),
            btn(ControlId.PROP, ka("UI 显隐", 43)),
            btn(ControlId.L2, ka("选区笔", 26)),
            btn(ControlId.M1, ka("新建像素层", ModifierKey.CTRL, ModifierKey.SHIFT, 17))
        ),
        commonEditCombos() + listOf(
            combo(ControlId.SIDE, ControlId.KNOB,
                ka("下一图层", ModifierKey.ALT, 48),
                ka("上一图层", ModifierKey.ALT, 47)),
            combo(ControlId.SIDE, ControlId.DIAL,
                ka("旋转视图", ModifierKey.CTRL, ModifierKey.ALT, 21)),
            combo(ControlId.SIDE, ControlId.SHORT,
                ka("像素笔", ModifierKey.SHIFT, 5)),
            combo(ControlId.SIDE, ControlId.TALL,
                ka("背景橡皮", ModifierKey.SHIFT, 8)),
            combo(ControlId.SIDE, ControlId.V3,
                ka("填充工具", ModifierKey.SHIFT, 10)),
            // ---- 顶部键 ----
            combo(ControlId.TOP, ControlId.UP,
                ka("透视", ModifierKey.SHIFT, 19)),
            combo(ControlId.TOP, ControlId.RIGHT,
                ka("文字", 23))
        ),
        sampleMacros()
    )


    // PaintTool SAI on Windows.
    fun saiWindows() = Preset(
        id = "sai-win", name = "PaintTool SAI", platform = Platform.WINDOWS, appHint = "sai",
        bindings = listOf(
            btn(ControlId.TOP, ka("抓手", 44)),
            btn(ControlId.SIDE, ka("颜色切换", 27)),
            rot(ControlId.KNOB, plus = ka("笔径+", 48), minus = ka("笔径-", 47)),
            btn(ControlId.KNOB_BUTTON, ka("100%", ModifierKey.CTRL, 30)),

            rot(ControlId.SCROLL, plus = ka("放大", ModifierKey.CTRL, 46), minus = ka("缩小", ModifierKey.CTRL, 45)),
            btn(ControlId.SCROLL_BUTTON, ka("适应", ModifierKey.CTRL, 39)),

            rot(ControlId.DIAL, plus = ka("浓度100%", 39), minus = ka("浓度50%", 34)),
            btn(ControlId.DIAL_BUTTON, ka("取消", 41)),

            rot(ControlId.L1, plus = ka("下一图层", ModifierKey.CTRL, 48), minus = ka("上一图层", ModifierKey.CTRL, 47)),

            btn(ControlId.SHORT, ka("笔", 30)),
            btn(ControlId.TALL, ka("橡皮", 8)),
            btn(ControlId.V3, ka("喷枪", 32)),
            btn(ControlId.V4, ka("水彩", 31)),

            btn(ControlId.UP, ka("移动", 23)),
            btn(ControlId.DOWN, ka("套索", 22)),

            btn(ControlId.LEFT, ka("吸管", 12)),
            btn(ControlId.RIGHT, ka("选区笔", 4)),

            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, 28)),

            btn(ControlId.C1, ka("自由变形", ModifierKey.CTRL, 23)),
            btn(ControlId.C2, ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.C3, ka("合并图层", ModifierKey.CTRL, 8)),
            btn(ControlId.C4, ka("解除选择", ModifierKey.CTRL, 7)),

            btn(ControlId.PROP, ka("面板", 43)),
            btn(ControlId.L2, ka("曲线", 33)),
            btn(ControlId.M1, ka("新建图层", ModifierKey.CTRL, ModifierKey.SHIFT, 17)),
        ),
        combos = commonEditCombos() + listOf(
            combo(ControlId.SIDE, ControlId.KNOB, plus = ka("旋转+", ModifierKey.SHIFT, 79), minus = ka("旋转-", ModifierKey.SHIFT, 80)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("马克", 34)),
            combo(ControlId.SIDE, ControlId.TALL, ka("硬橡皮", ModifierKey.SHIFT, 8)),
            combo(ControlId.TOP, ControlId.RIGHT, ka("文字", 35)),
            combo(ControlId.SIDE, ControlId.V4, ka("油漆", 36)),
        ),
        macros = sampleMacros()
    )

    // Illustrator on Windows.
    fun illustratorWindows() = Preset(
        id = "ai-win", name = "Illustrator", platform = Platform.WINDOWS, appHint = "Illustrator",
        bindings = listOf(
            btn(ControlId.TOP, ka("抓手", 44)),
            btn(ControlId.SIDE, ka("智能参考线", ModifierKey.CTRL, 24)),

            rot(ControlId.SCROLL, plus = ka("前移一层", ModifierKey.CTRL, 48), minus = ka("后移一层", ModifierKey.CTRL, 47)),
            btn(ControlId.SCROLL_BUTTON, ka("适应", ModifierKey.CTRL, 39)),

            rot(ControlId.DIAL, plus = ka("不透明100%", 39), minus = ka("不透明50%", 34)),
            btn(ControlId.DIAL_BUTTON, ka("取消", 41)),

            rot(ControlId.KNOB, plus = ka("放大", ModifierKey.CTRL, 46), minus = ka("缩小", ModifierKey.CTRL, 45)),
            btn(ControlId.KNOB_BUTTON, ka("实际大小", ModifierKey.CTRL, 30)),

            rot(ControlId.L1, plus = ka("字距+", ModifierKey.ALT, 79), minus = ka("字距-", ModifierKey.ALT, 80)),

            btn(ControlId.SHORT, ka("钢笔", 19)),
            btn(ControlId.TALL, ka("选择", 25)),
            btn(ControlId.V3, ka("直接选择", 4)),
            btn(ControlId.V4, ka("文字", 23)),

            btn(ControlId.UP, ka("矩形", 16)),
            btn(ControlId.DOWN, ka("椭圆", 15)),

            btn(ControlId.LEFT, ka("吸管", 12)),
            btn(ControlId.RIGHT, ka("旋转", 21)),

            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),

            btn(ControlId.C1, ka("变换再次", ModifierKey.CTRL, 7)),
            btn(ControlId.C2, ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.C3, ka("编组", ModifierKey.CTRL, 10)),
            btn(ControlId.C4, ka("取消选择", ModifierKey.CTRL, ModifierKey.SHIFT, 4)),

            btn(ControlId.PROP, ka("面板显隐", 43)),
            btn(ControlId.L2, ka("剪刀", 6)),
            btn(ControlId.M1, ka("新建画板", ModifierKey.CTRL, ModifierKey.SHIFT, 18)),
        ),
        combos = commonEditCombos() + listOf(
            combo(ControlId.SIDE, ControlId.SCROLL, plus = ka("置于顶层", ModifierKey.CTRL, ModifierKey.SHIFT, 48), minus = ka("置于底层", ModifierKey.CTRL, ModifierKey.SHIFT, 47)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("曲率工具", ModifierKey.SHIFT, 53)),
            combo(ControlId.SIDE, ControlId.TALL, ka("编组选择", ModifierKey.SHIFT, 4)),
            combo(ControlId.TOP, ControlId.UP, ka("圆角矩形", ModifierKey.SHIFT, 16)),
            combo(ControlId.TOP, ControlId.DOWN, ka("直线段", 49)),
            combo(ControlId.TOP, ControlId.RIGHT, ka("镜像", 18)),
            combo(ControlId.SIDE, ControlId.V3, ka("套索", 20)),
            combo(ControlId.SIDE, ControlId.L2, ka("路径查找器", ModifierKey.CTRL, ModifierKey.SHIFT, 66)),
        ),
        macros =  sampleMacros()
    )

    // Procreate on iPad, driven through a hardware keyboard profile.
    fun procreateIpad() = Preset(
        id = "procreate-ipad", name = "Procreate (iPad)", platform = Platform.MAC, appHint = "Procreate",
        bindings = listOf(
            btn(ControlId.TOP, KeyAction(listOf(ModifierKey.LEFT_ALT), label = "吸管"), PressMode.HOLD),
            btn(ControlId.SIDE, ka("换色", 27)),

            rot(ControlId.KNOB, plus = ka("笔刷+5%", 48), minus = ka("笔刷-5%", 47)),
            btn(ControlId.KNOB_BUTTON, ka("图层", 15)),

            rot(ControlId.SCROLL, plus = ka("笔刷+1%", ModifierKey.GUI, 48), minus = ka("笔刷-1%", ModifierKey.GUI, 47)),
            btn(ControlId.SCROLL_BUTTON, ka("颜色", 6)),

            rot(ControlId.DIAL, plus = ka("笔刷+10%", ModifierKey.SHIFT, 48), minus = ka("笔刷-10%", ModifierKey.SHIFT, 47)),
            btn(ControlId.DIAL_BUTTON, ka("操作面板", ModifierKey.GUI, 14)),

            rot(ControlId.L1, plus = ka("上移1px", 82), minus = ka("下移1px", 81)),

            btn(ControlId.SHORT, ka("画笔", 5)),
            btn(ControlId.TALL, ka("橡皮", 8)),
            btn(ControlId.V3, ka("选择", 22)),
            btn(ControlId.V4, ka("变换", 25)),

            btn(ControlId.UP, ka("复制图层", ModifierKey.GUI, 13)),
            btn(ControlId.DOWN, ka("清空图层", ModifierKey.GUI, 42)),

            btn(ControlId.LEFT, ka("取消选择", ModifierKey.GUI, 7)),
            btn(ControlId.RIGHT, ka("全部拷贝", ModifierKey.GUI, 4)),

            btn(ControlId.C1, ka("色彩平衡", ModifierKey.GUI, 5)),
            btn(ControlId.C2, ka("色相/饱和", ModifierKey.GUI, 24)),
            btn(ControlId.C3, ka("全屏切换", ModifierKey.GUI, 39)),
            btn(ControlId.C4, ka("透视辅助", ModifierKey.GUI, 51)),

            btn(ControlId.N2, ka("撤销", ModifierKey.GUI, 29)),
            btn(ControlId.N1, ka("重做", ModifierKey.GUI, ModifierKey.SHIFT, 29)),
            btn(ControlId.M1, ka("隐藏App", ModifierKey.GUI, 11)),
            btn(ControlId.PROP, ka("速选菜单", 44)),
            btn(ControlId.L2, ka("修改按钮", 16)),
        ),
        combos = listOf(
            combo(ControlId.SIDE, ControlId.C1, ka("剪切", ModifierKey.GUI, 27)),
            combo(ControlId.SIDE, ControlId.C2, ka("复制", ModifierKey.GUI, 6)),
            combo(ControlId.SIDE, ControlId.C3, ka("粘贴", ModifierKey.GUI, 25)),
            combo(ControlId.SIDE, ControlId.C4, ka("设置", ModifierKey.GUI, 54)),
        ),
        macros = sampleMacros()
    )

    /**
     * Builds the preset definitions for the Windows editing applications, pairing each control
     * with its key bindings, combos and macros.
     */

    // ── 剪映 专业版 (CapCut Pro) Windows ─────────────────────────────────
    fun capcutWindows() = Preset(
        id = "capcut-win",
        name = "剪映专业版",
        platform = Platform.WINDOWS,
        appHint = "JianYingPro",
        bindings = listOf(
            // 顶层
            btn(ControlId.TOP,
                ka("播放/暂停", 0x2C)),                   // Space
            btn(ControlId.SIDE,
                ka("吸附开关", 0x11)),

            // 滚轮
            rot(ControlId.SCROLL,
                ka("轨道放大", ModifierKey.CTRL, 0x2E),            // Ctrl+=
                ka("轨道缩小", ModifierKey.CTRL, 0x2D)),           // Ctrl+-
            btn(ControlId.SCROLL_BUTTON,
                ka("全屏", ModifierKey.CTRL, 0x09)),

            // 编码器
            rot(ControlId.KNOB,
                ka("下一帧", 0x4F),    // Right Arrow
                ka("上一帧", 0x50)),   // Left Arrow
            btn(ControlId.KNOB_BUTTON,
                ka("素材面板", 0x2B)),

            // 拨盘
            rot(ControlId.DIAL,
                ka("手动踩点", ModifierKey.CTRL, 0x0D),
                ka("手动踩点", ModifierKey.CTRL, 0x0D)),
            btn(ControlId.DIAL_BUTTON,
                ka("批量分割", ModifierKey.CTRL, ModifierKey.SHIFT, 0x05)), // Ctrl+Shift+B

            // 拉杆 L1
            rot(ControlId.L1,
                ka("时间线下滚", 0x51),
                ka("时间线上滚", 0x52)),

            // 底部按键
            btn(ControlId.SHORT,
                ka("分割模式", 0x05)),  // B key
            btn(ControlId.TALL,
                ka("选择模式", 0x04)),  // A key
            btn(ControlId.V3,
                ka("显隐片段", 0x19)),  // V
            btn(ControlId.V4,
                ka("选段区域", 0x1B)),  // X

            // 十字键
            btn(ControlId.UP,
                ka("入点 I", 0x0C)),
            btn(ControlId.DOWN,
                ka("出点 O", 0x12)),
            btn(ControlId.LEFT,
                ka("取消区域", ModifierKey.ALT, 0x1B)),
            btn(ControlId.RIGHT,
                ka("分离音频", ModifierKey.CTRL, ModifierKey.SHIFT, 0x16)),

            // 编辑
            btn(ControlId.C1,
                ka("分割", ModifierKey.CTRL, 0x05)),
            btn(ControlId.C2,
                ka("创建组合", ModifierKey.CTRL, 0x0A)),
            btn(ControlId.C3,
                ka("解除组合", ModifierKey.CTRL, ModifierKey.SHIFT, 0x0A)),
            btn(ControlId.C4,
                ka("删除片段", 0x4C)),                   // Delete

            btn(ControlId.N2,
                ka("撤销", ModifierKey.CTRL, 0x1D)),             // Ctrl+Z
            btn(ControlId.N1,
                ka("恢复", ModifierKey.CTRL, ModifierKey.SHIFT, 0x1D)),  // Ctrl+Shift+Z
            btn(ControlId.M1,
                ka("新建草稿", ModifierKey.CTRL, 0x11)),
            btn(ControlId.PROP,
                ka("导出", ModifierKey.CTRL, 0x08)),
            btn(ControlId.L2,
                ka("主轨磁吸", 0x13)),
        ),
        combos = listOf(
            combo(ControlId.SIDE, ControlId.C1, ka("复制", ModifierKey.CTRL, 0x06)),
            combo(ControlId.SIDE, ControlId.C2, ka("粘贴", ModifierKey.CTRL, 0x19)),
            combo(ControlId.SIDE, ControlId.C3, ka("剪切", ModifierKey.CTRL, 0x1B)),
            combo(ControlId.SIDE, ControlId.C4, ka("导入素材", ModifierKey.CTRL, 0x0C)),
            combo(ControlId.SIDE, ControlId.UP, ka("手动踩点", ModifierKey.CTRL, 0x0D)),
            combo(ControlId.SIDE, ControlId.DOWN, ka("联动开关", ModifierKey.SHIFT, 0x35)),
            combo(ControlId.SIDE, ControlId.LEFT, ka("预览轴", 0x16)),
            combo(ControlId.SIDE, ControlId.V3, ka("常规变速", ModifierKey.CTRL, 0x15)),
        ),
        macros = sampleMacros(),
    )

    // ── After Effects Windows ─────────────────────────────────────────────
    fun afterEffectsWindows() = Preset(
        id = "ae-win",
        name = "After Effects",
        platform = Platform.WINDOWS,
        appHint = "AfterFX",
        bindings = listOf(
            btn(ControlId.TOP,
                ka("抓手", 0x2C), PressMode.HOLD),        // Space hold
            btn(ControlId.SIDE,
                ka("不透明度", 0x17)),                    // T
            rot(ControlId.SCROLL,
                ka("视图放大", 0x37),
                ka("视图缩小", 0x36)),
            btn(ControlId.SCROLL_BUTTON,
                ka("适合画面", ModifierKey.SHIFT, 0x38)),

            rot(ControlId.KNOB,
                ka("时间轴放大", 0x2E),  // =
                ka("时间轴缩小", 0x2D)), // -
            btn(ControlId.KNOB_BUTTON,
                ka("放大到帧", 0x33)),

            rot(ControlId.DIAL,
                ka("后一关键帧", 0x0E),
                ka("前一关键帧", 0x0D)),
            btn(ControlId.DIAL_BUTTON,
                ka("显示关键帧", 0x18)),

            rot(ControlId.L1,
                ka("图层上移", ModifierKey.CTRL, ModifierKey.ALT, 0x52),   // Ctrl+Alt+Up
                ka("图层下移", ModifierKey.CTRL, ModifierKey.ALT, 0x51)),  // Ctrl+Alt+Down

            btn(ControlId.SHORT,  ka("选择", 0x19)),      // V
            btn(ControlId.TALL,   ka("旋转", 0x1A)),      // W
            btn(ControlId.V3,     ka("形状", 0x14)),      // Q
            btn(ControlId.V4,     ka("钢笔", 0x0A)),      // G

            btn(ControlId.UP,
                ka("图层入点", 0x0C)),
            btn(ControlId.DOWN,
                ka("图层出点", 0x12)),
            btn(ControlId.LEFT,   ka("入点到此", 0x2F)),
            btn(ControlId.RIGHT,  ka("出点到此", 0x30)),

            btn(ControlId.C1,
                ka("复制图层", ModifierKey.CTRL, 0x07)),
            btn(ControlId.C2,
                ka("分割图层", ModifierKey.CTRL, ModifierKey.SHIFT, 0x07)),
            btn(ControlId.C3,
                ka("调整图层", ModifierKey.CTRL, ModifierKey.ALT, 0x1C)),
            btn(ControlId.C4,
                ka("纯色层", ModifierKey.CTRL, 0x1C)),

            btn(ControlId.N2,
                ka("撤销", ModifierKey.CTRL, 0x1D)),
            btn(ControlId.N1,
                ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 0x1D)),
            btn(ControlId.M1,
                ka("新建合成", ModifierKey.CTRL, 0x11)),
            btn(ControlId.PROP,   ka("重命名", 0x28)),
            btn(ControlId.L2,
                ka("缓动", 0x42)),
        ),
        combos = listOf(
            combo(ControlId.SIDE, ControlId.C1, ka("复制", ModifierKey.CTRL, 0x06)),
            combo(ControlId.SIDE, ControlId.C2, ka("粘贴", ModifierKey.CTRL, 0x19)),
            combo(ControlId.SIDE, ControlId.C3, ka("剪切", ModifierKey.CTRL, 0x1B)),
            combo(ControlId.SIDE, ControlId.C4, ka("清除效果", ModifierKey.CTRL, ModifierKey.SHIFT, 0x08)),
            combo(ControlId.SIDE, ControlId.UP, ka("缓入", ModifierKey.SHIFT, 0x42)),
            combo(ControlId.SIDE, ControlId.DOWN, ka("缓出", ModifierKey.CTRL, ModifierKey.SHIFT, 0x42)),
            combo(ControlId.SIDE, ControlId.LEFT, ka("蒙版路径", 0x10)),
            combo(ControlId.SIDE, ControlId.RIGHT, ka("蒙版羽化", 0x09)),
            combo(ControlId.SIDE, ControlId.V3, ka("添加蒙版", ModifierKey.CTRL, ModifierKey.SHIFT, 0x10)),
            combo(ControlId.SIDE, ControlId.V4, ka("适合图层", ModifierKey.CTRL, ModifierKey.ALT, 0x09)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("应用上一效果", ModifierKey.CTRL, 0x08)),
            combo(ControlId.SIDE, ControlId.TALL, ka("预合成", ModifierKey.CTRL, ModifierKey.SHIFT, 0x06)),
            combo(ControlId.TOP, ControlId.C1, ka("渲染队列", ModifierKey.CTRL, 0x10)),
            combo(ControlId.TOP, ControlId.C2, ka("Media Encoder", ModifierKey.CTRL, ModifierKey.ALT, 0x10)),
        ),
        macros = sampleMacros(),
    )


    // Blender layout for Windows: button, rotation and combo bindings per control.
    fun blenderWindows(): Preset {
        // Passes Preset arguments by position in the order id, name, platform, appHint, bindings,
        // combos, macros, which matches the named arguments used by Photoshop. Codes are written
        // in hex here, so Ctrl with 0x1D is the same usage 29 that the decimal presets label as
        // undo. Its combo list is standalone, without commonEditCombos, so cut, copy and paste are
        // spelled out inline. TOP+C2 carries a different action from the shared in-place paste.
        return Preset(
            "blender-win", "Blender", Platform.WINDOWS, "blender",
            listOf(
                btn(ControlId.TOP, ka("播放", 0x2C), PressMode.HOLD),
                btn(ControlId.SIDE, ka("框选", 5), PressMode.TAP),
                rot(ControlId.KNOB, ka("细分+", 7), ka("细分-", ModifierKey.SHIFT, 0x7)),
                btn(ControlId.KNOB_BUTTON, ka("加细分", ModifierKey.CTRL, 0x7)),
                rot(ControlId.SCROLL, ka("缩放+", 0x57), ka("缩放-", 0x56)),
                btn(ControlId.SCROLL_BUTTON, ka("全览", 0x4A)),
                rot(ControlId.DIAL, ka("环绕右", 0x5E), ka("环绕左", 0x5C)),
                btn(ControlId.DIAL_BUTTON, ka("着色", 0x1D)),
                rot(ControlId.L1, ka("全选", 0x4), ka("取消全选", ModifierKey.ALT, 0x4)),
                btn(ControlId.L2, ka("反选", ModifierKey.CTRL, 0xC)),
                btn(ControlId.M1, ka("添加", ModifierKey.SHIFT, 0x4)),
                btn(ControlId.N1, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 0x1D)),
                btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 0x1D)),
                btn(ControlId.SHORT, ka("挤出", 0x8)),
                btn(ControlId.TALL, ka("内插面", 0xC)),
                btn(ControlId.V3, ka("环切", ModifierKey.CTRL, 0x15)),
                btn(ControlId.V4, ka("倒角", ModifierKey.CTRL, 0x5)),
                btn(ControlId.PROP, ka("调上步", 0x42)),
                btn(ControlId.UP, ka("移动", 0xA)),
                btn(ControlId.DOWN, ka("旋转", 0x15)),
                btn(ControlId.LEFT, ka("缩放", 0x16)),
                btn(ControlId.RIGHT, ka("模式", 0x2B)),
                btn(ControlId.C1, ka("删除", 0x1B)),
                btn(ControlId.C2, ka("复制", ModifierKey.SHIFT, 0x7)),
                btn(ControlId.C3, ka("分离", 0x13)),
                btn(ControlId.C4, ka("合并", ModifierKey.CTRL, 0xD)),
            ),
            listOf(
                combo(ControlId.SIDE, ControlId.C1, ka("剪切", ModifierKey.CTRL, 0x1B)),
                combo(ControlId.SIDE, ControlId.C2, ka("复制", ModifierKey.CTRL, 0x6)),
                combo(ControlId.TOP, ControlId.C1, ka("粘贴", ModifierKey.CTRL, 0x19)),
                combo(ControlId.TOP, ControlId.C2, ka("关联复制", ModifierKey.ALT, 0x7)),
                combo(ControlId.SIDE, ControlId.SHORT, ka("挤出菜单", ModifierKey.ALT, 0x8)),
                combo(ControlId.TOP, ControlId.SHORT, ka("合并顶点", 0x10)),
                combo(ControlId.SIDE, ControlId.TALL, ka("刀工具", 0xE)),
                combo(ControlId.SIDE, ControlId.V3, ka("填充面", 0x9)),
                combo(ControlId.SIDE, ControlId.V4, ka("边菜单", ModifierKey.CTRL, 0x8)),
                combo(ControlId.SIDE, ControlId.UP, ka("隐藏选中", 0xB)),
                combo(ControlId.SIDE, ControlId.DOWN, ka("显示全部", ModifierKey.ALT, 0xB)),
                combo(ControlId.TOP, ControlId.UP, ka("局部视图", 0x38)),
                combo(ControlId.TOP, ControlId.DOWN, ka("隐藏未选", ModifierKey.SHIFT, 0xB)),
                combo(ControlId.SIDE, ControlId.LEFT, ka("吸附饼", ModifierKey.SHIFT, 0x16)),
                combo(ControlId.SIDE, ControlId.RIGHT, ka("轴心饼", 0x37)),
                combo(ControlId.TOP, ControlId.LEFT, ka("保存", ModifierKey.CTRL, 0x16)),
                combo(ControlId.TOP, ControlId.RIGHT, ka("渲染", 0x45)),
                combo(ControlId.SIDE, ControlId.M1, ka("重命名", 0x3B)),
                combo(ControlId.SIDE, ControlId.L2, ka("搜索", 0x3C)),
                combo(ControlId.SIDE, ControlId.N1, ka("正交", 0x5D)),
                combo(ControlId.SIDE, ControlId.N2, ka("吸附", ModifierKey.SHIFT, 0x2B)),
                combo(ControlId.TOP, ControlId.DIAL, ka("环绕上", 0x60), ka("环绕下", 0x5A)),
                combo(ControlId.SIDE, ControlId.DIAL, ka("前视图", 0x59), ka("右视图", 0x5B)),
                combo(ControlId.TOP, ControlId.KNOB, ka("四视图", ModifierKey.CTRL, ModifierKey.ALT, 0x14)),
            ),
            sampleMacros()
        )
    }

    // Premiere Pro layout for Windows: button, rotation and combo bindings per control.
    fun premiereWindows(): Preset {
        // Same positional layout as Blender, with hex codes. SIDE+DIAL is the only combo given two
        // actions, stepping to the sequence head and tail. Every other combo carries one action.
        // PROP and C1 share usage 0xE, and C1 adds Shift to the Ctrl that PROP uses.
        return Preset(
            "pr-win", "Premiere Pro", Platform.WINDOWS, "Adobe Premiere Pro",
            listOf(
                btn(ControlId.TOP, ka("播放", 0x2C), PressMode.HOLD),
                btn(ControlId.SIDE, ka("吸附", 0x16), PressMode.TAP),
                rot(ControlId.KNOB, ka("下一帧", 0x4F), ka("上一帧", 0x50)),
                btn(ControlId.KNOB_BUTTON, ka("适合", 0x31)),
                rot(ControlId.SCROLL, ka("缩放+", 0x2E), ka("缩放-", 0x2D)),
                btn(ControlId.SCROLL_BUTTON, ka("最大化", 0x35)),
                rot(ControlId.DIAL, ka("下编辑点", 0x52), ka("上编辑点", 0x51)),
                btn(ControlId.DIAL_BUTTON, ka("导出", ModifierKey.CTRL, 0x10)),
                rot(ControlId.L1, ka("五帧+", ModifierKey.SHIFT, 0x4F), ka("五帧-", ModifierKey.SHIFT, 0x50)),
                btn(ControlId.L2, ka("标记", 0x1B)),
                btn(ControlId.M1, ka("新建序列", ModifierKey.CTRL, 0x11)),
                btn(ControlId.N1, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 0x1D)),
                btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 0x1D)),
                btn(ControlId.SHORT, ka("剃刀", 0x6)),
                btn(ControlId.TALL, ka("选择", 0x19)),
                btn(ControlId.V3, ka("波纹入", 0x14)),
                btn(ControlId.V4, ka("波纹出", 0x1A)),
                btn(ControlId.PROP, ka("切割", ModifierKey.CTRL, 0xE)),
                btn(ControlId.UP, ka("入点", 0xC)),
                btn(ControlId.DOWN, ka("出点", 0x12)),
                btn(ControlId.LEFT, ka("提升", 0x33)),
                btn(ControlId.RIGHT, ka("提取", 0x34)),
                btn(ControlId.C1, ka("全轨切", ModifierKey.CTRL, ModifierKey.SHIFT, 0xE)),
                btn(ControlId.C2, ka("视频过渡", ModifierKey.CTRL, 0x7)),
                btn(ControlId.C3, ka("音频过渡", ModifierKey.CTRL, ModifierKey.SHIFT, 0x7)),
                btn(ControlId.C4, ka("波纹删", ModifierKey.SHIFT, 0x4C)),
            ),
            listOf(
                combo(ControlId.SIDE, ControlId.C1, ka("复制", ModifierKey.CTRL, 0x6)),
                combo(ControlId.SIDE, ControlId.C2, ka("粘贴", ModifierKey.CTRL, 0x19)),
                combo(ControlId.SIDE, ControlId.C3, ka("剪切", ModifierKey.CTRL, 0x1B)),
                combo(ControlId.SIDE, ControlId.C4, ka("导入", ModifierKey.CTRL, 0xC)),
                combo(ControlId.SIDE, ControlId.UP, ka("到入点", ModifierKey.SHIFT, 0xC)),
                combo(ControlId.SIDE, ControlId.DOWN, ka("到出点", ModifierKey.SHIFT, 0x12)),
                combo(ControlId.SIDE, ControlId.LEFT, ka("上标记", ModifierKey.CTRL, ModifierKey.SHIFT, 0x10)),
                combo(ControlId.SIDE, ControlId.RIGHT, ka("下标记", ModifierKey.SHIFT, 0x10)),
                combo(ControlId.SIDE, ControlId.SHORT, ka("速率", 0x15)),
                combo(ControlId.SIDE, ControlId.TALL, ka("钢笔", 0x13)),
                combo(ControlId.SIDE, ControlId.V3, ka("加标记", 0x10)),
                combo(ControlId.SIDE, ControlId.V4, ka("清入出", ModifierKey.CTRL, ModifierKey.SHIFT, 0x1B)),
                combo(ControlId.TOP, ControlId.C1, ka("重复", ModifierKey.CTRL, ModifierKey.SHIFT, 0x38)),
                combo(ControlId.TOP, ControlId.C2, ka("速度", ModifierKey.CTRL, 0x15)),
                combo(ControlId.TOP, ControlId.C3, ka("文本", ModifierKey.CTRL, 0x17)),
                combo(ControlId.TOP, ControlId.C4, ka("保存", ModifierKey.CTRL, 0x16)),
                combo(ControlId.SIDE, ControlId.M1, ka("编组", ModifierKey.CTRL, 0xA)),
                combo(ControlId.SIDE, ControlId.L2, ka("链接", ModifierKey.CTRL, 0xF)),
                combo(ControlId.TOP, ControlId.UP, ka("效果控件", ModifierKey.SHIFT, 0x22)),
                combo(ControlId.TOP, ControlId.DOWN, ka("效果面板", ModifierKey.SHIFT, 0x24)),
                combo(ControlId.TOP, ControlId.LEFT, ka("源监视", ModifierKey.SHIFT, 0x1F)),
                combo(ControlId.TOP, ControlId.RIGHT, ka("节目监视", ModifierKey.SHIFT, 0x21)),
                combo(ControlId.SIDE, ControlId.N2, ka("全选", ModifierKey.CTRL, 0x4)),
                combo(ControlId.SIDE, ControlId.DIAL, ka("序列头", 0x4A), ka("序列尾", 0x4D)),
            ),
            sampleMacros()
        )
    }

    // Uses decimal codes, one argument per line. Only SIDE+DIAL (timeline head and tail) and
    // TOP+DIAL (the two node labels) get two actions, and every other combo has one. TOP+L2 and
    // SIDE+L2 hold the lift and extract actions, which are also bound to LEFT and RIGHT in the
    // Premiere layout but not here.
    fun resolveWindows(): Preset = Preset(
        "resolve-win",
        "达芬奇",
        Platform.WINDOWS,
        "Resolve",
        listOf(
            btn(ControlId.TOP, ka("播放", 44), PressMode.HOLD),
            btn(ControlId.SIDE, ka("吸附", 17), PressMode.TAP),
            rot(ControlId.KNOB, ka("下一帧", 55), ka("上一帧", 54)),
            btn(ControlId.KNOB_BUTTON, ka("适合", ModifierKey.SHIFT, 29)),
            rot(ControlId.SCROLL, ka("缩放+", ModifierKey.CTRL, 46), ka("缩放-", ModifierKey.CTRL, 45)),
            btn(ControlId.SCROLL_BUTTON, ka("全屏", ModifierKey.CTRL, 9)),
            rot(ControlId.DIAL, ka("下编辑点", 82), ka("上编辑点", 81)),
            btn(ControlId.DIAL_BUTTON, ka("交付", ModifierKey.SHIFT, 37)),
            rot(ControlId.L1, ka("五帧+", ModifierKey.SHIFT, 55), ka("五帧-", ModifierKey.SHIFT, 54)),
            btn(ControlId.L2, ka("标记", 27)),
            btn(ControlId.M1, ka("新建时间线", ModifierKey.CTRL, 17)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.SHORT, ka("刀片", 5)),
            btn(ControlId.TALL, ka("选择", 4)),
            btn(ControlId.V3, ka("动态修剪", 26)),
            btn(ControlId.V4, ka("修剪", 23)),
            btn(ControlId.PROP, ka("切割", ModifierKey.CTRL, 5)),
            btn(ControlId.UP, ka("入点", 12)),
            btn(ControlId.DOWN, ka("出点", 18)),
            btn(ControlId.LEFT, ka("修剪入", 47)),
            btn(ControlId.RIGHT, ka("修剪出", 48)),
            btn(ControlId.C1, ka("插入", 66)),
            btn(ControlId.C2, ka("覆盖", 67)),
            btn(ControlId.C3, ka("替换", 68)),
            btn(ControlId.C4, ka("置顶", 69)),
        ),
        listOf(
            combo(
                ControlId.SIDE,
                ControlId.C1,
                ka("复制", ModifierKey.CTRL, 6),
            ),
            combo(
                ControlId.SIDE,
                ControlId.C2,
                ka("粘贴", ModifierKey.CTRL, 25),
            ),
            combo(
                ControlId.SIDE,
                ControlId.C3,
                ka("剪切", ModifierKey.CTRL, 27),
            ),
            combo(
                ControlId.SIDE,
                ControlId.C4,
                ka("导入", ModifierKey.CTRL, 12),
            ),
            combo(
                ControlId.SIDE,
                ControlId.UP,
                ka("到入点", ModifierKey.SHIFT, 12),
            ),
            combo(
                ControlId.SIDE,
                ControlId.DOWN,
                ka("到出点", ModifierKey.SHIFT, 18),
            ),
            // 上标记 / 下标记（时间线上一个/下一个标记）
            combo(
                ControlId.SIDE,
                ControlId.LEFT,
                ka("上标记", ModifierKey.SHIFT, 82),
            ),
            combo(
                ControlId.SIDE,
                ControlId.RIGHT,
                ka("下标记", ModifierKey.SHIFT, 81),
            ),
            combo(
                ControlId.SIDE,
                ControlId.SHORT,
                ka("波纹删", ModifierKey.SHIFT, 76),
            ),
            combo(
                ControlId.SIDE,
                ControlId.TALL,
                ka("波纹覆盖", ModifierKey.SHIFT, 67),
            ),
            combo(
                ControlId.SIDE,
                ControlId.V3,
                ka("加到末尾", ModifierKey.SHIFT, 69),
            ),
            combo(
                ControlId.SIDE,
                ControlId.V4,
                ka("适配填充", ModifierKey.SHIFT, 68),
            ),
            combo(
                ControlId.TOP,
                ControlId.C1,
                ka("视频过渡", ModifierKey.CTRL, 23),
            ),
            combo(
                ControlId.TOP,
                ControlId.C2,
                ka("仅视频", ModifierKey.ALT, 23),
            ),
            combo(
                ControlId.TOP,
                ControlId.C3,
                ka("仅音频", ModifierKey.SHIFT, 23),
            ),
            combo(
                ControlId.TOP,
                ControlId.C4,
                ka("清入出", ModifierKey.ALT, 27),
            ),
            combo(
                ControlId.TOP,
                ControlId.UP,
                ka("剪辑页", ModifierKey.SHIFT, 32),
            ),
            combo(
                ControlId.TOP,
                ControlId.DOWN,
                ka("编辑页", ModifierKey.SHIFT, 33),
            ),
            combo(
                ControlId.TOP,
                ControlId.LEFT,
                ka("调色页", ModifierKey.SHIFT, 35),
            ),
            combo(
                ControlId.TOP,
                ControlId.RIGHT,
                ka("混音页", ModifierKey.SHIFT, 36),
            ),
            combo(
                ControlId.SIDE,
                ControlId.M1,
                ka("编组", ModifierKey.CTRL, 10),
            ),
            combo(
                ControlId.SIDE,
                ControlId.L2,
                ka("提取", 52),
            ),
            combo(
                ControlId.TOP,
                ControlId.L2,
                ka("提升", 51),
            ),
            combo(
                ControlId.SIDE,
                ControlId.N2,
                ka("保存", ModifierKey.CTRL, 22),
            ),
            combo(
                ControlId.SIDE,
                ControlId.N1,
                ka("全选", ModifierKey.CTRL, 4),
            ),
            // 时间线开端/结尾 ⇤/⇥
            combo(
                ControlId.SIDE,
                ControlId.DIAL,
                ka("时间线头", 74),
                ka("时间线尾", 77),
            ),
            combo(
                ControlId.TOP,
                ControlId.DIAL,
                ka("串行节点", ModifierKey.ALT, 22),
                ka("并行节点", ModifierKey.ALT, 19),
            ),
        ),
        sampleMacros(),
    )

    // Unlike most presets in this file, L1 is bound with btn rather than rot, so it gets a single
    // press action instead of a +/− pair. SCROLL reuses the subdivision pair that Blender puts on
    // KNOB. The SIDE+KNOB combo is given only one action.
    fun zbrushWindows(): Preset = Preset(
        "zbrush-win",
        "ZBrush",
        Platform.WINDOWS,
        "ZBrush",
        listOf(
            btn(ControlId.TOP, ka("编辑", 23), PressMode.HOLD),
            btn(ControlId.SIDE, ka("对称", 27), PressMode.TAP),
            rot(ControlId.KNOB, ka("笔刷+", 48), ka("笔刷-", 47)),
            btn(ControlId.KNOB_BUTTON, ka("笔刷", 5)),
            rot(ControlId.SCROLL, ka("细分+", 7), ka("细分-", ModifierKey.SHIFT, 7)),
            btn(ControlId.SCROLL_BUTTON, ka("加细分", ModifierKey.CTRL, 7)),
            rot(
                ControlId.DIAL,
                ka("缩放+", 46),
                ka("缩放-", 45),
            ),
            btn(ControlId.DIAL_BUTTON, ka("适配", 9)),
            btn(ControlId.L1, ka("子工具", 17)),
            btn(ControlId.L2, ka("边环", ModifierKey.CTRL, 8)),
            btn(ControlId.M1, ka("保存", ModifierKey.CTRL, 22)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.SHORT, ka("绘制", 20)),
            btn(ControlId.TALL, ka("移动", 26)),
            btn(ControlId.V3, ka("缩放", 8)),
            btn(ControlId.V4, ka("旋转", 21)),
            btn(ControlId.PROP, ka("快菜", 44)),
            btn(ControlId.UP, ka("线框", ModifierKey.SHIFT, 9)),
            btn(ControlId.DOWN, ka("透视", 19)),
            btn(ControlId.LEFT, ka("取色", 6)),
            btn(ControlId.RIGHT, ka("换色", 25)),
            btn(ControlId.C1, ka("视罩", ModifierKey.CTRL, 11)),
            btn(ControlId.C2, ka("反罩", ModifierKey.CTRL, 12)),
            btn(ControlId.C3, ka("全罩", ModifierKey.CTRL, 4)),
            btn(ControlId.C4, ka("分组", ModifierKey.CTRL, 26)),
        ),
        listOf(
            combo(
                ControlId.SIDE,
                ControlId.C1,
                ka("保存工具", ModifierKey.SHIFT, ModifierKey.CTRL, 23),
            ),
            combo(
                ControlId.SIDE,
                ControlId.C2,
                ka("清画布", ModifierKey.CTRL, 17),
            ),
            combo(
                ControlId.SIDE,
                ControlId.C3,
                ka("快存", 38),
            ),
            combo(
                ControlId.SIDE,
                ControlId.C4,
                ka("灯箱", 54),
            ),
            combo(
                ControlId.SIDE,
                ControlId.UP,
                ka("聚光灯", ModifierKey.SHIFT, 29),
            ),
            combo(
                ControlId.SIDE,
                ControlId.DOWN,
                ka("地格", ModifierKey.SHIFT, 19),
            ),
            combo(
                ControlId.SIDE,
                ControlId.LEFT,
                ka("BPR", ModifierKey.SHIFT, 21),
            ),
            combo(
                ControlId.SIDE,
                ControlId.RIGHT,
                ka("重放", 30),
            ),
            combo(
                ControlId.TOP,
                ControlId.C1,
                ka("升细分", 7),
            ),
            combo(
                ControlId.TOP,
                ControlId.C2,
                ka("降细分", ModifierKey.SHIFT, 7),
            ),
            combo(
                ControlId.TOP,
                ControlId.C3,
                ka("转录", 26),
            ),
            combo(
                ControlId.TOP,
                ControlId.C4,
                ka("打开", ModifierKey.CTRL, 18),
            ),
            combo(
                ControlId.SIDE,
                ControlId.SHORT,
                ka("懒线", 15),
            ),
            combo(
                ControlId.SIDE,
                ControlId.V3,
                ka("Z强度", 24),
            ),
            combo(
                ControlId.SIDE,
                ControlId.V4,
                ka("色强度", 12),
            ),
            combo(
                ControlId.SIDE,
                ControlId.KNOB,
                ka("焦点", 18),
            ),
            combo(
                ControlId.TOP,
                ControlId.UP,
                ka("聚光编辑", 29),
            ),
            combo(
                ControlId.TOP,
                ControlId.DOWN,
                ka("实际大小", 39),
            ),
            combo(
                ControlId.TOP,
                ControlId.LEFT,
                ka("渲染全", ModifierKey.SHIFT, ModifierKey.CTRL, 21),
            ),
            combo(
                ControlId.SIDE,
                ControlId.PROP,
                ka("快照", ModifierKey.SHIFT, 22),
            ),
        ),
        sampleMacros(),
    )


    // Windows 画世界 Pro layout. It collects bindings and combos in locals, then passes them by name,
    // with the shared sample macros, to the Preset constructor.
    fun huaShiJieWindows(): Preset {
        // 26 bindings written in hex. LEFT and RIGHT step layers with Alt plus 0x2F and 0x30, the
        // same codes the knob uses without a modifier for brush size.
        val bindings = listOf(
            btn(ControlId.TOP, ka("抓手", 0x2C), PressMode.HOLD),
            btn(ControlId.SIDE, ka("交换色", 0x1B), PressMode.TAP),
            rot(ControlId.KNOB, ka("笔刷+", 0x30), ka("笔刷-", 0x2F)),
            btn(ControlId.KNOB_BUTTON, ka("默认色", 0x07)),
            rot(ControlId.SCROLL, ka("放大", ModifierKey.CTRL, 0x2E), ka("缩小", ModifierKey.CTRL, 0x2D)),
            btn(ControlId.SCROLL_BUTTON, ka("适应", ModifierKey.CTRL, 0x27)),
            rot(ControlId.DIAL, ka("硬度+", ModifierKey.SHIFT, 0x30), ka("硬度-", ModifierKey.SHIFT, 0x2F)),
            btn(ControlId.DIAL_BUTTON, ka("复位", 0x29)),
            rot(ControlId.L1, ka("不透明+", 0x27), ka("不透明-", 0x22)),
            btn(ControlId.L2, ka("选区", 0x10)),
            btn(ControlId.M1, ka("新建图层", ModifierKey.CTRL, ModifierKey.SHIFT, 0x11)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, 0x1C)),
            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 0x1D)),
            btn(ControlId.SHORT, ka("画笔", 0x05)),
            btn(ControlId.TALL, ka("橡皮", 0x08)),
            btn(ControlId.V3, ka("填充", 0x0A)),
            btn(ControlId.V4, ka("吸管", 0x0C)),
            btn(ControlId.PROP, ka("保存", ModifierKey.CTRL, 0x16)),
            btn(ControlId.UP, ka("移动", 0x19)),
            btn(ControlId.DOWN, ka("套索", 0x0F)),
            btn(ControlId.LEFT, ka("上层", ModifierKey.ALT, 0x2F)),
            btn(ControlId.RIGHT, ka("下层", ModifierKey.ALT, 0x30)),
            btn(ControlId.C1, ka("复制层", ModifierKey.CTRL, 0x0D)),
            btn(ControlId.C2, ka("水平翻", ModifierKey.SHIFT, 0x0B)),
            btn(ControlId.C3, ka("变换", ModifierKey.CTRL, 0x17)),
            btn(ControlId.C4, ka("取消选", ModifierKey.CTRL, 0x07)),
        )
        // Its own list rather than commonEditCombos. TOP+C2 opens a file here, and TOP+C3 and
        // TOP+C4 add merge-layer and select-all.
        val combos = listOf(
            combo(ControlId.SIDE, ControlId.C1, ka("剪切", ModifierKey.CTRL, 0x1B)),
            combo(ControlId.SIDE, ControlId.C2, ka("复制", ModifierKey.CTRL, 0x06)),
            combo(ControlId.TOP, ControlId.C1, ka("粘贴", ModifierKey.CTRL, 0x19)),
            combo(ControlId.TOP, ControlId.C2, ka("打开", ModifierKey.CTRL, 0x12)),
            combo(ControlId.SIDE, ControlId.C3, ka("合并可见", ModifierKey.CTRL, ModifierKey.SHIFT, 0x08)),
            combo(ControlId.SIDE, ControlId.C4, ka("反选", ModifierKey.CTRL, ModifierKey.SHIFT, 0x0C)),
            combo(ControlId.TOP, ControlId.C3, ka("合并层", ModifierKey.CTRL, 0x08)),
            combo(ControlId.TOP, ControlId.C4, ka("全选", ModifierKey.CTRL, 0x04)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("铅笔", 0x11)),
            combo(ControlId.SIDE, ControlId.TALL, ka("涂抹", 0x15)),
            combo(ControlId.SIDE, ControlId.V3, ka("渐变", ModifierKey.SHIFT, 0x0A)),
            combo(ControlId.SIDE, ControlId.V4, ka("色取样", ModifierKey.SHIFT, 0x0C)),
            combo(ControlId.SIDE, ControlId.M1, ka("导出PNG", ModifierKey.CTRL, ModifierKey.SHIFT, 0x16)),
            combo(ControlId.SIDE, ControlId.N1, ka("多步撤销", ModifierKey.CTRL, ModifierKey.ALT, 0x1D)),
        )
        // Named arguments, so the order of the local lists cannot be confused with the positional
        // form used elsewhere.
        return Preset(
            id = "hsz-win",
            name = "画世界 Pro",
            platform = Platform.WINDOWS,
            appHint = "画世界 Pro",
            bindings = bindings,
            combos = combos,
            macros = sampleMacros(),
        )
    }

    // Its id hsz-ipad is in retiredBuiltinIds, so mergeInto drops saved presets that carry it.
    // isBuiltinId also returns false for it. The shortcuts use GUI where the Windows layout uses
    // CTRL. SIDE holds a label-only action that sends no key code.
    fun huaShiJieIpad(): Preset = Preset(
        id = "hsz-ipad",
        name = "画世界 Pro (iPad)",
        platform = Platform.MAC,
        appHint = "画世界 Pro",
        bindings = listOf(
            btn(ControlId.TOP, ka("涂抹", 0x2C), PressMode.HOLD),
            // Held as a modifier for the SIDE combos below; no key action of its own
            ControlBinding(ControlId.SIDE, KeyAction(label = "组合修饰"), pressMode = PressMode.HOLD),
            rot(ControlId.KNOB, ka("笔刷+", 0x30), ka("笔刷-", 0x2F)),
            btn(ControlId.KNOB_BUTTON, ka("默认色", 0x07)),
            rot(ControlId.SCROLL, ka("放大", ModifierKey.GUI, 0x2E), ka("缩小", ModifierKey.GUI, 0x2D)),
            btn(ControlId.SCROLL_BUTTON, ka("界面", 0x2B)),
            rot(ControlId.DIAL, ka("硬度+", ModifierKey.GUI, 0x30), ka("硬度-", ModifierKey.GUI, 0x2F)),
            btn(ControlId.DIAL_BUTTON, ka("适应", ModifierKey.GUI, 0x27)),
            rot(ControlId.L1, ka("不透明+", ModifierKey.SHIFT, 0x30), ka("不透明-", ModifierKey.SHIFT, 0x2F)),
            btn(ControlId.L2, ka("编组", ModifierKey.GUI, 0x0A)),
            btn(ControlId.M1, ka("导出PNG", ModifierKey.GUI, ModifierKey.SHIFT, 0x16)),
            btn(ControlId.N1, ka("重做", ModifierKey.GUI, ModifierKey.SHIFT, 0x1D)),
            btn(ControlId.N2, ka("撤销", ModifierKey.GUI, 0x1D)),
            btn(ControlId.SHORT, ka("画笔", 0x05)),
            btn(ControlId.TALL, ka("橡皮", 0x08)),
            btn(ControlId.V3, ka("文字", 0x17)),
            btn(ControlId.V4, ka("形状", 0x18)),
            btn(ControlId.PROP, ka("保存", ModifierKey.GUI, 0x16)),
            btn(ControlId.UP, ka("移动", 0x19)),
            btn(ControlId.DOWN, ka("选区", 0x0F)),
            btn(ControlId.LEFT, ka("取色", 0x0C)),
            btn(ControlId.RIGHT, ka("油漆桶", 0x0A)),
            btn(ControlId.C1, ka("取消选", ModifierKey.GUI, 0x07)),
            btn(ControlId.C2, ka("合并层", ModifierKey.GUI, 0x08)),
            btn(ControlId.C3, ka("复制层", ModifierKey.GUI, 0x0D)),
            btn(ControlId.C4, ka("新建层", ModifierKey.GUI, ModifierKey.SHIFT, 0x11)),
        ),
        combos = listOf(
            combo(ControlId.SIDE, ControlId.C1, ka("剪切", ModifierKey.GUI, 0x1B)),
            combo(ControlId.SIDE, ControlId.C2, ka("复制", ModifierKey.GUI, 0x06)),
            combo(ControlId.SIDE, ControlId.C3, ka("粘贴", ModifierKey.GUI, 0x19)),
            combo(ControlId.SIDE, ControlId.C4, ka("全选", ModifierKey.GUI, 0x04)),
            combo(ControlId.SIDE, ControlId.UP, ka("变换", ModifierKey.GUI, 0x17)),
            combo(ControlId.SIDE, ControlId.DOWN, ka("垂直翻", ModifierKey.GUI, ModifierKey.SHIFT, 0x0B)),
            combo(ControlId.SIDE, ControlId.LEFT, ka("水平翻", ModifierKey.GUI, 0x0B)),
            combo(ControlId.SIDE, ControlId.RIGHT, ka("对称", 0x0D)),
        ),
        macros = sampleMacros(),
    )


    // 22 bindings, each built with kas so every action also carries a symbolId, and an empty combo
    // list. Both DIAL directions share "rotate-canvas" and both KNOB directions share "brush". L1,
    // KNOB_BUTTON, LEFT and RIGHT are left unbound.
    fun huaShiJieWindowsV2(): Preset = Preset(
        "hsz-win-v2",
        "画世界pro-v2",
        Platform.WINDOWS,
        "画世界 Pro",
        listOf(
            btn(ControlId.TOP, kas("抓取", "hand", 44), PressMode.HOLD),
            btn(ControlId.SHORT, kas("画笔", "brush", 5)),
            btn(ControlId.N2, kas("撤回", "undo", ModifierKey.CTRL, 29)),
            btn(ControlId.M1, kas("新建图层", "layer-new", ModifierKey.CTRL, ModifierKey.SHIFT, 17)),
            btn(ControlId.L2, kas("魔术棒", "magic", ModifierKey.CTRL, ModifierKey.ALT, 19)),
            btn(ControlId.DOWN, kas("选区", "marquee", 15)),
            btn(ControlId.C2, kas("对称", "symmetry", 23)),
            rot(ControlId.SCROLL, kas("放大", "zoom-in", ModifierKey.CTRL, 46), kas("缩小", "zoom-out", ModifierKey.CTRL, 45)),
            rot(ControlId.DIAL, kas("右旋转", "rotate-canvas", 46), kas("左旋转", "rotate-canvas", 45)),
            btn(ControlId.SIDE, kas("换色", "swap", 27), PressMode.TAP),
            btn(ControlId.TALL, kas("橡皮", "eraser", 8)),
            rot(ControlId.KNOB, kas("笔刷+", "brush", 48), kas("笔刷-", "brush", 47)),
            btn(ControlId.SCROLL_BUTTON, kas("适应", "fit", ModifierKey.CTRL, 39)),
            btn(ControlId.DIAL_BUTTON, kas("复位", "esc", 41)),
            btn(ControlId.V3, kas("工具⇄橡皮", "eraser", 78)),
            btn(ControlId.V4, kas("颜色", "palette", 75)),
            btn(ControlId.N1, kas("恢复", "redo", ModifierKey.CTRL, ModifierKey.SHIFT, 29)),
            btn(ControlId.PROP, kas("保存", "save", ModifierKey.CTRL, 22)),
            btn(ControlId.C1, kas("复制层", "layer-copy", ModifierKey.CTRL, 13)),
            btn(ControlId.C3, kas("合并层", "layer-merge", ModifierKey.CTRL, 8)),
            btn(ControlId.UP, kas("翻转画布", "flip-h", 11)),
            btn(ControlId.C4, kas("编组", "group", ModifierKey.CTRL, 10)),
        ),
        emptyList(),
        sampleMacros(),
    )

    // 与上方相同，但修饰键改为 GUI。
    fun huaShiJieIpadV2(): Preset = Preset(
        "hsz-ipad-v2",
        "画世界pro-v2 (iPad)",
        Platform.MAC,
        "画世界 Pro",
        listOf(
            btn(ControlId.TOP, kas("抓取", "hand", 44), PressMode.HOLD),
            btn(ControlId.SHORT, kas("画笔", "brush", 5)),
            btn(ControlId.N2, kas("撤回", "undo", ModifierKey.GUI, 29)),
            btn(ControlId.M1, kas("新建图层", "layer-new", ModifierKey.GUI, ModifierKey.SHIFT, 17)),
            btn(ControlId.L2, kas("魔术棒", "magic", ModifierKey.GUI, ModifierKey.ALT, 19)),
            btn(ControlId.DOWN, kas("选区", "marquee", 15)),
            btn(ControlId.C2, kas("对称", "symmetry", 23)),
            rot(ControlId.SCROLL, kas("放大", "zoom-in", ModifierKey.GUI, 46), kas("缩小", "zoom-out", ModifierKey.GUI, 45)),
            rot(ControlId.DIAL, kas("右旋转", "rotate-canvas", 46), kas("左旋转", "rotate-canvas", 45)),
            btn(ControlId.SIDE, kas("换色", "swap", 27), PressMode.TAP),
            btn(ControlId.TALL, kas("橡皮", "eraser", 8)),
            rot(ControlId.KNOB, kas("笔刷+", "brush", 48), kas("笔刷-", "brush", 47)),
            btn(ControlId.SCROLL_BUTTON, kas("适应", "fit", ModifierKey.GUI, 39)),
            btn(ControlId.DIAL_BUTTON, kas("复位", "esc", 41)),
            btn(ControlId.V3, kas("工具⇄橡皮", "eraser", 78)),
            btn(ControlId.V4, kas("颜色", "palette", 75)),
            btn(ControlId.N1, kas("恢复", "redo", ModifierKey.GUI, ModifierKey.SHIFT, 29)),
            btn(ControlId.PROP, kas("保存", "save", ModifierKey.GUI, 22)),
            btn(ControlId.C1, kas("复制层", "layer-copy", ModifierKey.GUI, 13)),
            btn(ControlId.C3, kas("合并层", "layer-merge", ModifierKey.GUI, 8)),
            btn(ControlId.UP, kas("翻转画布", "flip-h", 11)),
            btn(ControlId.C4, kas("编组", "group", ModifierKey.GUI, 10)),
        ),
        emptyList(),
        sampleMacros(),
    )

    // Positional layout with decimal codes. Of its five combos, SIDE+KNOB (word steps) and
    // TOP+SCROLL (End and Home) take two actions, and the other three take one.
    fun generalWindows(): Preset = Preset(
        "general-win",
        "通用 (Windows)",
        Platform.WINDOWS,
        "System",
        listOf(
            btn(ControlId.TOP, ka("空格", 44)),
            btn(ControlId.SIDE, ka("应用菜单", 67)),
            rot(ControlId.SCROLL, ka("PageDown", 78), ka("PageUp", 75)),
            btn(ControlId.SCROLL_BUTTON, ka("Home", 74)),
            rot(ControlId.DIAL, ka("下一窗口", ModifierKey.CTRL, 43), ka("上一窗口", ModifierKey.CTRL, ModifierKey.SHIFT, 43)),
            btn(ControlId.DIAL_BUTTON, ka("确认", 40)),
            rot(ControlId.KNOB, ka("放大", ModifierKey.CTRL, 46), ka("缩小", ModifierKey.CTRL, 45)),
            btn(ControlId.KNOB_BUTTON, ka("复位", ModifierKey.CTRL, 39)),
            rot(ControlId.L1, ka("下一标签", ModifierKey.CTRL, 78), ka("上一标签", ModifierKey.CTRL, 75)),
            btn(ControlId.SHORT, ka("刷新", 62)),
            btn(ControlId.TALL, ka("保存", ModifierKey.CTRL, 22)),
            btn(ControlId.V3, ka("复制", ModifierKey.CTRL, 6)),
            btn(ControlId.V4, ka("粘贴", ModifierKey.CTRL, 25)),
            btn(ControlId.UP, ka("上", 82)),
            btn(ControlId.DOWN, ka("下", 81)),
            btn(ControlId.LEFT, ka("左", 80)),
            btn(ControlId.RIGHT, ka("右", 79)),
            btn(ControlId.N2, ka("撤销", ModifierKey.CTRL, 29)),
            btn(ControlId.N1, ka("重做", ModifierKey.CTRL, 28)),
            btn(ControlId.C4, ka("删除", 76)),
            btn(ControlId.C3, ka("剪切", ModifierKey.CTRL, 27)),
            btn(ControlId.C2, ka("全选", ModifierKey.CTRL, 4)),
            btn(ControlId.C1, ka("资源管理器", ModifierKey.CTRL, 8)),
            btn(ControlId.PROP, ka("运行", ModifierKey.CTRL, 21)),
            btn(ControlId.L2, ka("查找", ModifierKey.CTRL, 9)),
            btn(ControlId.M1, ka("新建", ModifierKey.CTRL, 17)),
        ),
        listOf(
            combo(
                ControlId.SIDE,
                ControlId.KNOB,
                ka("下一词", ModifierKey.CTRL, 79),
                ka("上一词", ModifierKey.CTRL, 80),
            ),
            combo(
                ControlId.TOP,
                ControlId.SCROLL,
                ka("End", 77),
                ka("Home", 74),
            ),
            combo(ControlId.SIDE, ControlId.C2, ka("复制", ModifierKey.CTRL, 6)),
            combo(ControlId.TOP, ControlId.C1, ka("粘贴", ModifierKey.CTRL, 25)),
            combo(ControlId.SIDE, ControlId.V3, ka("剪切", ModifierKey.CTRL, 27)),
        ),
        sampleMacros(),
    )

    // Four edit combos, newly built on each call. The Clip Studio, Krita, Affinity Photo, SAI and
    // Illustrator presets prepend them to their own combos with list concatenation. Changing them
    // alters those five presets but not Photoshop, Blender or the 画世界 layouts, which write their
    // combos out themselves.
    private fun commonEditCombos(): List<ComboBinding> = listOf(
        combo(
            ControlId.SIDE,
            ControlId.C1,
            ka("剪切", ModifierKey.CTRL, 27),
        ),
        combo(
            ControlId.SIDE,
            ControlId.C2,
            ka("复制", ModifierKey.CTRL, 6),
        ),
        combo(
            ControlId.TOP,
            ControlId.C1,
            ka("粘贴", ModifierKey.CTRL, 25),
        ),
        combo(
            ControlId.TOP,
            ControlId.C2,
            ka("原位粘贴", ModifierKey.CTRL, ModifierKey.SHIFT, 25),
        ),
    )

    // Every preset function here except dualSenseGamepad and vibeCodingWindows passes this list as
    // its macros. The first macro has two steps with the values 120 and 80. The second passes two
    // separate one-step lists, each step with the value 80.
    private fun sampleMacros(): List<MacroDef> = listOf(
        MacroDef(
            "macro-save-new-layer",
            "保存并新建图层",
            listOf(
                MacroStep(ka("保存", ModifierKey.CTRL, 22), 120),
                MacroStep(ka("新建图层", ModifierKey.CTRL, ModifierKey.SHIFT, 17), 80),
            ),
        ),
        MacroDef(
            "macro-copy-paste",
            "复制粘贴",
            listOf(MacroStep(ka("复制", ModifierKey.CTRL, 6), 80)),
            listOf(MacroStep(ka("粘贴", ModifierKey.CTRL, 25), 80)),
        ),
    )
}
