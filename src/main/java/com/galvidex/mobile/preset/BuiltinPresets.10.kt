package com.galvidex.mobile.preset

/**
 * Each preset is built by a function rather than stored, so every call creates a new Preset along
 * with new binding lists.
 */
object BuiltinPresets {

    /**
     * Both drawing-app presets must list the same controls in the same order; the iPad version
     * differs only in CTRL becoming GUI, with ALT and SHIFT unchanged, so edit the two together.
     * TOP is bound as HOLD and SIDE as TAP, while the other buttons take btn's default mode. The
     * empty list means no combos.
     */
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

    /**
     * Here ka is used, so these bindings carry no icon name, unlike the kas bindings above. In
     * every rot and rotary combo, the first action is the forward or increase one and the second
     * is its reverse. For example, PageDown comes before PageUp, 下一 before 上一, and 放大 before 缩小.
     * Keep that order so directions do not swap.
     */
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

    /**
     * SIDE with C1 or C2 gives cut or copy, and TOP with C1 or C2 gives paste or 原位粘贴. 原位粘贴 is the
     * paste code 25 with SHIFT added to CTRL.
     */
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

    /**
     * All three presets share these macros, and they are written with CTRL. On the iPad preset
     * they still send CTRL, not GUI. The save step carries 120 and every other step carries 80.
     */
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
