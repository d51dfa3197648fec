package com.galvidex.mobile.preset

/**
 * Each call builds a new Preset, so callers never share one instance. Key codes follow the HID
 * usage table. Letters run from a = 4 to z = 29, so CTRL with 29 is Ctrl+Z and CTRL with 28 is
 * Ctrl+Y. Other codes used here: 44 is space, 47 and 48 are the bracket keys, 45 and 46 are minus
 * and equals, 39 is the digit 0, 40 is Enter, 41 is Escape, and 79 and 80 are the right and left
 * arrows. In rot and in two-action combos, the first action is the increasing direction and the
 * second the decreasing one, as the paired labels show (笔刷大+ before 笔刷小-). A combo pairs a held
 * button (TOP or SIDE) with a second control. Rotary controls get two actions and buttons get one.
 */
object BuiltinPresets {

    // Key codes are USB HID keyboard usage IDs.
    fun photoshopWindows(): Preset = Preset(
        id = "ps-win", name = "Photoshop", platform = Platform.WINDOWS, exePattern = "Photoshop",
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

    /**
     * The shared edit combos from commonEditCombos() come first in the list, followed by the
     * combos specific to this application. The Photoshop preset does not call commonEditCombos()
     * and writes its edit combos inline instead. Both presets take their macros from
     * sampleMacros(). TOP is the only binding here given PressMode.HOLD, and it is paired with
     * space (44). Every other button uses btn's default press mode.
     */
    fun clipStudioWindows(): Preset = Preset(
        id = "csp-win", name = "优动漫 PAINT / Clip Studio", platform = Platform.WINDOWS, exePattern = "CLIPStudioPaint",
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
}
