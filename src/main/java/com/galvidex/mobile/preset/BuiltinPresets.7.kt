package com.galvidex.mobile.preset

/**
 * Holds the presets that ship with the app. Each function builds a new Preset and new binding
 * lists on every call, and nothing is cached here.
 */
object BuiltinPresets {

    // Blender layout for Windows: button, rotation and combo bindings per control.
    fun blenderWindows(): Preset {
        // The first list binds each of the 26 controls exactly once. btn takes one action and rot
        // takes two, one per turning direction. TOP is bound as HOLD and SIDE as TAP. These two
        // are also the only controls that open a combo, so each acts on its own and as the first
        // half of a pair. No SIDE/TOP pair with a given second control repeats. Most combos carry
        // one action. The two DIAL combos carry two, matching the rotation layout, while TOP with
        // KNOB carries only one. Modifier keys go before the key code in ka, and more than one can
        // be given, as on N1.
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
        // This preset uses the same 26 controls and the same TOP hold and SIDE tap modes as the
        // Blender preset. N1 and N2 carry the same key combinations in both presets. Here L1
        // rotates through shifted versions of the KNOB codes. Only SIDE with DIAL has a two-action
        // combo. Each SIDE/TOP pair appears once, and C1 to C4 are paired with both SIDE and TOP.
        // The id must differ from the Blender one for the two presets to be told apart by id.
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

}
