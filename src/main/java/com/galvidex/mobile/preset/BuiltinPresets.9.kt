package com.galvidex.mobile.preset

/**
 * Factory functions for the built-in presets. Each call constructs a new Preset, so a caller can
 * change its result without affecting later calls.
 */
object BuiltinPresets {

    /**
     * Windows layout. Shortcuts use CTRL where the iPad preset below uses GUI. TOP is held while
     * pressed and SIDE is tapped.
     */
    fun huaShiJieWindows(): Preset {
        // Every ControlId is bound at most once here. For each rot entry, the first action is the
        // "+" label and the second is the "-" label.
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
        // Every combo starts from SIDE or TOP. Both of those also have plain bindings above, so
        // they serve two roles in this preset. No pair of controls repeats.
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
        // The id is the only field besides platform and name that tells this preset apart from the
        // iPad one. Both share the same appProfile.
        return Preset(
            id = "hsz-win",
            name = "画世界 Pro",
            platform = Platform.WINDOWS,
            appProfile = "画世界 Pro",
            bindings = bindings,
            combos = combos,
            macros = sampleMacros(),
        )
    }

    /**
     * iPad layout, marked Platform.MAC and using GUI in place of CTRL. Here SIDE carries no key
     * action and only TOP has its own key. All combos start from SIDE, and TOP has none.
     */
    fun huaShiJieIpad(): Preset = Preset(
        id = "hsz-ipad",
        name = "画世界 Pro (iPad)",
        platform = Platform.MAC,
        appProfile = "画世界 Pro",
        bindings = listOf(
            btn(ControlId.TOP, ka("涂抹", 0x2C), PressMode.HOLD),
            // Held as a modifier for the SIDE combos below; no key action of its own
            ControlBinding(ControlId.SIDE, label = "组合修饰", mode = PressMode.HOLD),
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

}
