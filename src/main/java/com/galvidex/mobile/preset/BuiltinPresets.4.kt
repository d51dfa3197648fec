package com.galvidex.mobile.preset

/**
 * Each function builds a new Preset on every call, so callers get their own lists. The bindings
 * are in the same order in both presets, with the side combos appended after commonEditCombos().
 * Key codes follow the HID keyboard page, where 4 is A, 29 is Z, 30 is 1, 41 is Escape, 43 is Tab,
 * 44 is Space, 47 is the left bracket and 48 is the right bracket. So undo is Ctrl+29, which is
 * Ctrl+Z, and redo is Ctrl+Shift+29, which is Ctrl+Shift+Z. The knob sends 48 and 47 for its two
 * actions, and the side combo adds Alt to the same two codes. Keep these numbers as usage IDs and
 * not as characters or platform virtual-key codes. A preset names the platform, so a macOS variant
 * needs its own entries and its own modifiers. The labels are shown to the user, so renaming one
 * does not change the key that is sent. A combo with one action has no second direction.
 */
object BuiltinPresets {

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
}
