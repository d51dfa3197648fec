package com.galvidex.mobile.preset

import java.io.File

object BuiltinPresets {
    /**
     * This builds every preset on each call, and retired ids return false.
     */
    fun isBuiltinId(id: String): Boolean = all().any { it.id == id }

    /** 合并时从已保存目录中移除的旧内置预设 id。 */
    private val retiredBuiltinIds: Set<String> = setOf("csp2-win", "hsz-ipad", "hsz-ipad-v2")

    /**
     * This order becomes the preset order after mergeInto. Ids must not repeat: mergeInto keeps
     * only the first entry with a given id.
     */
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

    /**
     * A fresh catalog starts on the Photoshop preset, the same fallback mergeInto uses when the
     * active id is gone.
     */
    fun defaultCatalog(): PresetCatalog =
        PresetCatalog(
            activePresetId = photoshopWindows().id,
            presets = all(),
            schemaVersion = 14,
        )

    /** 旧目录只补缺少的内置预设，不覆盖用户已修改的同 id 预设。 */
    fun mergeInto(catalog: PresetCatalog): PresetCatalog {
        // Retired ids are dropped even if the user changed them. They are not in all(), so the
        // loop below never adds them back.
        val cleaned = catalog.presets.filter { it.id !in retiredBuiltinIds }
        // If the saved catalog repeats an id, associateBy keeps the last preset under that id, at
        // the position where the id first appeared.
        val merged = cleaned.associateBy { it.id }.toMutableMap()
        var inserted = 0
        for (builtin in all()) {
            // A saved preset with a builtin's id wins even if the user edited it, so builtins only
            // fill gaps. inserted counts just those additions.
            if (!merged.containsKey(builtin.id)) {
                merged[builtin.id] = builtin
                inserted++
            }
        }
        // Builtins come first in all() order. remove() leaves only non-builtin presets in the map,
        // so they follow in their saved order and no id appears twice. For example, [custom-a,
        // ps-win] becomes [vibe-win, …, ps-win, …, custom-a], and the saved ps-win keeps its own
        // bindings.
        val orderedPresets = all().mapNotNull { merged.remove(it.id) } + merged.values
        // This is checked against the merged list, not the saved one, so an active id that was
        // retired or otherwise gone falls back to ps-win.
        val activeId =
            if (orderedPresets.any { it.id == catalog.activePresetId }) {
                catalog.activePresetId
            } else {
                photoshopWindows().id
            }
        // schemaVersion is set to 14 whatever the input held, even a higher one, so it must stay
        // equal to the value in defaultCatalog.
        val result =
            catalog.copy(
                activePresetId = activeId,
                presets = orderedPresets,
                schemaVersion = 14,
            )
        runCatching {
            val photoshopTopBefore =
                catalog.presets
                    .firstOrNull { it.id == "ps-win" }
                    ?.bindings
                    ?.firstOrNull { it.controlId == ControlId.TOP }
                    ?.action
                    ?.label
            val photoshopTopAfter =
                result.presets
                    .firstOrNull { it.id == "ps-win" }
                    ?.bindings
                    ?.firstOrNull { it.controlId == ControlId.TOP }
                    ?.action
                    ?.label
            val payload =
                "{\"sessionId\":\"19d661\",\"runId\":\"merge-runtime\",\"hypothesisId\":\"H-merge\"," +
                    "\"location\":\"BuiltinPresets.kt:mergeInto\",\"message\":\"mergeInto\"," +
                    "\"timestamp\":${System.currentTimeMillis()}," +
                    "\"data\":{\"beforeSchema\":${catalog.schemaVersion},\"afterSchema\":${result.schemaVersion}," +
                    "\"inserted\":$inserted,\"keptExisting\":${catalog.presets.size},\"outCount\":${result.presets.size}," +
                    "\"psTopBefore\":\"$photoshopTopBefore\",\"psTopAfter\":\"$photoshopTopAfter\"," +
                    "\"preservedPsTop\":${photoshopTopBefore == photoshopTopAfter || photoshopTopBefore == null}}}\n"
            listOf(
                File("c:\\Users\\devuser\\Desktop\\fe\\tourbox-手机版\\.cursor\\debug-19d661.log"),
                File("T:\\.cursor\\debug-19d661.log"),
            ).forEach { file -> runCatching { file.parentFile?.mkdirs(); file.appendText(payload) } }
        }
        return result
    }

    /** PS5 DualSense 手柄映射（键码为 HID 用法码）。 */
    fun dualSenseGamepad(): Preset = Preset(
        id = "dualsense-pad",
        name = "PS5 手柄",
        platform = Platform.WINDOWS,
        targetApp = "HID Gamepad",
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
     * Text actions with newline = true type the string and then send Enter, so each one submits a
     * chat reply with a single press.
     */
    fun vibeCodingWindows(): Preset = Preset(
        id = "vibe-win",
        name = "Vibe Coding",
        platform = Platform.WINDOWS,
        targetApp = "Cursor / Chat",
        bindings = listOf(
            // 三大确认/继续：输入文字并回车
            btn(ControlId.TOP, KeyAction(label = "继续↵", text = "Continue", newline = true)),
            btn(ControlId.PROP, KeyAction(label = "好的↵", text = "OK", newline = true)),
            btn(ControlId.N1, KeyAction(label = "再改↵", text = "Revise this", newline = true)),
            btn(ControlId.N2, KeyAction(label = "解释↵", text = "Explain this code", newline = true)),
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

}
