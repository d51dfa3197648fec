package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/** Роль контрола. */
@Serializable
enum class ControlRole {
    /** Кнопка «tap». */
    TAP_KEY,
    /** Кнопка с hold. */
    HOLD_KEY,
    /** Кнопка с long-press. */
    LONG_KEY,
    /** Cross-pad. */
    CROSS_PAD,
    /** Горизонтальный фейдер. */
    FADER_H,
    /** Вертикальный фейдер. */
    FADER_V,
    /** Контроллер-ручка. */
    ROTARY,
    /** Аналоговый стик. */
    ANALOG_STICK,
    /** Микрофон. */
    MIC,
}
