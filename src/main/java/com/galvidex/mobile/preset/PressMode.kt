package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * 单个控件按键的按压语义。
 *  - [AUTO]：按 action 形态推断（见 [PressModeResolver]）
 *  - [HOLD]：按下就发 DOWN，松手才发 UP
 *  - [TAP]：单次动作
 */
@Serializable
enum class PressMode {
    /**
     * kotlinx.serialization stores enum constants by name, so renaming one breaks stored presets.
     */
    AUTO,
    HOLD,
    TAP,
}
