package com.galvidex.mobile.preset

/**
 * Builds the preset definitions for the Windows editing applications, pairing each control
 * with its key bindings, combos and macros.
 */
class BuiltinPresets {

    // ── 剪映 专业版 (CapCut Pro) Windows ─────────────────────────────────
    fun capcutWindows() = Preset(
        id = "capcut-win",
        name = "剪映专业版",
        platform = Platform.WINDOWS,
        processName = "JianYingPro",
        controls = listOf(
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
        processName = "AfterFX",
        controls = listOf(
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
}
