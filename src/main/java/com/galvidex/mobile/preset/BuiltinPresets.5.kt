package com.galvidex.mobile.preset

object BuiltinPresets {

    // PaintTool SAI on Windows.
    fun saiWindows() = Preset(
        id = "sai-win", name = "PaintTool SAI", platform = Platform.WINDOWS, appHint = "sai",
        defaultBindings = listOf(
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
        defaultCombos = commonEditCombos() + listOf(
            combo(ControlId.SIDE, ControlId.KNOB, plus = ka("旋转+", ModifierKey.SHIFT, 79), minus = ka("旋转-", ModifierKey.SHIFT, 80)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("马克", 34)),
            combo(ControlId.SIDE, ControlId.TALL, ka("硬橡皮", ModifierKey.SHIFT, 8)),
            combo(ControlId.TOP, ControlId.RIGHT, ka("文字", 35)),
            combo(ControlId.SIDE, ControlId.V4, ka("油漆", 36)),
        ),
        defaultMacros = sampleMacros()
    )

    // Illustrator on Windows.
    fun illustratorWindows() = Preset(
        id = "ai-win", name = "Illustrator", platform = Platform.WINDOWS, appHint = "Illustrator",
        defaultBindings = listOf(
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
        defaultCombos = commonEditCombos() + listOf(
            combo(ControlId.SIDE, ControlId.SCROLL, plus = ka("置于顶层", ModifierKey.CTRL, ModifierKey.SHIFT, 48), minus = ka("置于底层", ModifierKey.CTRL, ModifierKey.SHIFT, 47)),
            combo(ControlId.SIDE, ControlId.SHORT, ka("曲率工具", ModifierKey.SHIFT, 53)),
            combo(ControlId.SIDE, ControlId.TALL, ka("编组选择", ModifierKey.SHIFT, 4)),
            combo(ControlId.TOP, ControlId.UP, ka("圆角矩形", ModifierKey.SHIFT, 16)),
            combo(ControlId.TOP, ControlId.DOWN, ka("直线段", 49)),
            combo(ControlId.TOP, ControlId.RIGHT, ka("镜像", 18)),
            combo(ControlId.SIDE, ControlId.V3, ka("套索", 20)),
            combo(ControlId.SIDE, ControlId.L2, ka("路径查找器", ModifierKey.CTRL, ModifierKey.SHIFT, 66)),
        ),
        defaultMacros =  sampleMacros()
    )

    // Procreate on iPad, driven through a hardware keyboard profile.
    fun procreateIpad() = Preset(
        id = "procreate-ipad", name = "Procreate (iPad)", platform = Platform.MAC, appHint = "Procreate",
        defaultBindings = listOf(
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
        defaultCombos = listOf(
            combo(ControlId.SIDE, ControlId.C1, ka("剪切", ModifierKey.GUI, 27)),
            combo(ControlId.SIDE, ControlId.C2, ka("复制", ModifierKey.GUI, 6)),
            combo(ControlId.SIDE, ControlId.C3, ka("粘贴", ModifierKey.GUI, 25)),
            combo(ControlId.SIDE, ControlId.C4, ka("设置", ModifierKey.GUI, 54)),
        ),
        defaultMacros = sampleMacros()
    )
}
