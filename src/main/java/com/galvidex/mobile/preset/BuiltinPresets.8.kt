package com.galvidex.mobile.preset

/**
 * Holds the built-in presets. Each is a plain function rather than a stored value, so every call
 * builds a new Preset, including a fresh sampleMacros() result. A caller that edits the returned
 * preset does not change what the next call returns. Both presets bind the same 26 controls, each
 * exactly once. Each action is built by ka with a label first, then any ModifierKey values, then a
 * numeric key code last. Each preset passes its arguments in this order: id, display name,
 * platform, a second name, single-control bindings, two-control combos, macros.
 */
internal object BuiltinPresets {
    /**
     * TOP is set to HOLD and SIDE to TAP here, and every combo below starts from TOP or SIDE.
     * Check those combos when changing either control's own binding or press mode. The combo list
     * has no repeated (first, second) pair, so each pairing maps to one action. A new combo should
     * use a pairing not yet listed. rot takes two actions in a fixed order. Swapping them reverses
     * the two directions; for example, KNOB's first action is labelled 下一帧 with code 55 and its
     * second is 上一帧 with code 54. The SIDE+DIAL and TOP+DIAL combos also take two actions because
     * DIAL is rotary. Their second action keeps the same second slot as in rot. The same key code
     * can appear more than once with different labels. For example, 82 is 下编辑点 on DIAL and, with
     * SHIFT, 上标记 under SIDE+LEFT.
     */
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

    /**
     * This preset follows the same layout as resolveWindows: TOP is HOLD, SIDE is TAP, and every
     * combo starts from one of them. No (first, second) pair is repeated. Some combos reuse a
     * keystroke that is already bound elsewhere. For example, TOP+C1 sends code 7 with no
     * modifier, the same as SCROLL's first action, and TOP+C2 sends SHIFT with 7, the same as
     * SCROLL's second. Changing one of these does not change the other. The SIDE+KNOB combo
     * targets a rotary control but passes only one action, unlike the two-action DIAL combos in
     * resolveWindows.
     */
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
}
