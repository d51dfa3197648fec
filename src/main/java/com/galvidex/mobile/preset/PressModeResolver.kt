package com.galvidex.mobile.preset

/**
 * 给定 [ControlBinding] + [KeyAction]，按当前 [com.galvidex.mobile.preset.ControlBinding.pressMode]
 * 与 action 形态解析实际生效的 [com.galvidex.mobile.preset.PressMode]。
 *
 * `AUTO` 启发式：
 *  - `injectText` 非空白 → TAP
 *  - `modifiers.isNotEmpty() && keys.isEmpty()` → HOLD
 *  - `modifiers.isNotEmpty()` 其余 → TAP
 *  - `keys.size == 1 && keys[0] in HOLDABLE_KEYS` → HOLD（仅键码 44）
 *  - 其它 → TAP
 */
object PressModeResolver {
    private val HOLDABLE_KEYS: Set<Int> = setOf(44)

    fun effective(binding: ControlBinding?, action: KeyAction?): PressMode {
        val explicit = binding?.pressMode ?: PressMode.AUTO
        // An explicit HOLD or TAP always wins, and the heuristics below apply only to AUTO, so
        // AUTO is never returned.
        if (explicit != PressMode.AUTO) return explicit
        if (action == null) return PressMode.TAP
        val inject = action.injectText
        if (!inject.isNullOrBlank()) return PressMode.TAP
        // A modifier-only action becomes HOLD. This check must stay ahead of the next one, which
        // turns modifier plus key into TAP.
        if (action.modifiers.isNotEmpty() && action.keys.isEmpty()) return PressMode.HOLD
        if (action.modifiers.isNotEmpty()) return PressMode.TAP
        if (action.keys.size == 1 && action.keys[0] in HOLDABLE_KEYS) return PressMode.HOLD
        return PressMode.TAP
    }

    /** 控件是否携带 long-press 分支（strict 长按）。 */
    fun hasLongPressBranch(binding: ControlBinding?): Boolean = binding?.longPressAction != null
}
