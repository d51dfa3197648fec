/*
 * Describes an on-screen full keyboard as rows of FullKeyDef entries with relative widths, split
 * into a main block, a navigation cluster and a numeric keypad. Helper factories turn an id, label
 * and numeric code, or a modifier, into an entry whose KeyAction carries that single code or
 * modifier. Gaps are blank entries with an empty label and no key or modifier. The main block is
 * five shared rows plus a bottom row picked by the host's effective platform. Rows do not share
 * one total width: for example, the number and QWERTY rows each add up to 14.6, while the ZXCV row
 * adds up to 14.0.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.ModifierKey
import com.galvidex.mobile.preset.Platform

/**
 * As a Kotlin object, its properties are initialized once, top to bottom, on first access. The
 * mainRows property below calls mainRows(host), which reads letterRows and both bottom rows, so
 * those declarations must stay above it or they would still be null when it runs.
 */
object FullKeyboardLayout {

    // ── helpers ──────────────────────────────────────────────────
    private fun key(id: String, label: String, code: Int, w: Float = 1f) = FullKeyDef(
        id = id, label = label, width = w,
        action = KeyAction(keys = listOf(code), label = label),
    )

    /**
     * The action holds only the modifier and no key code, and isModifier is set to true, which
     * key() never sets. Its default width is 1.25, against 1 for key(); every call here passes an
     * explicit width.
     */
    private fun mod(id: String, label: String, m: ModifierKey, w: Float = 1.25f) = FullKeyDef(
        id = id, label = label, width = w,
        action = KeyAction(modifiers = listOf(m), label = label),
        isModifier = true,
    )

    /** Пустой «зазор» между клавишами */
    private fun gap(w: Float = 0.35f) = FullKeyDef(
        id = "gap-$w",
        label = "",
        width = w,
        action = KeyAction(label = ""),
        isModifier = false,
    )

    // ── Общий набор букв/цифр/знаков ─────────────────────────────
    // weight 1.0 — базовая клавиша
    private val letterRows: List<List<FullKeyDef>> = listOf(
        // ряд F
        listOf(
            key("esc", "Esc", 41, 1.1f), gap(0.4f),
            key("f1", "F1", 58), key("f2", "F2", 59), key("f3", "F3", 60), key("f4", "F4", 61),
            gap(0.35f),
            key("f5", "F5", 62), key("f6", "F6", 63), key("f7", "F7", 64), key("f8", "F8", 65),
            gap(0.35f),
            key("f9", "F9", 66), key("f10", "F10", 67), key("f11", "F11", 68), key("f12", "F12", 69),
        ),
        // ряд цифр
        listOf(
            key("grave", "`", 53),
            key("1", "1", 30), key("2", "2", 31), key("3", "3", 32), key("4", "4", 33),
            key("5", "5", 34), key("6", "6", 35), key("7", "7", 36), key("8", "8", 37),
            key("9", "9", 38), key("0", "0", 39),
            key("minus", "-", 45), key("equal", "=", 46), key("bksp", "⌫", 42, 1.6f),
        ),
        // QWERTY
        listOf(
            key("tab", "Tab", 43, 1.4f),
            key("q", "Q", 20), key("w", "W", 26), key("e", "E", 8), key("r", "R", 21),
            key("t", "T", 23), key("y", "Y", 28), key("u", "U", 24), key("i", "I", 12),
            key("o", "O", 18), key("p", "P", 19),
            key("lbr", "[", 47), key("rbr", "]", 48), key("bsl", "\\", 49, 1.2f),
        ),
        // ASDF
        listOf(
            key("caps", "Caps", 57, 1.6f),
            key("a", "A", 4), key("s", "S", 22), key("d", "D", 7), key("f", "F", 9),
            key("g", "G", 10), key("h", "H", 11), key("j", "J", 13), key("k", "K", 14),
            key("l", "L", 15),
            key("semi", ";", 51), key("apos", "'", 52), key("enter", "Enter", 40, 1.8f),
        ),
        // ZXCV
        listOf(
            mod("lshift", "Shift", ModifierKey.LEFT_SHIFT, 2.0f),
            key("z", "Z", 29), key("x", "X", 27), key("c", "C", 6), key("v", "V", 25),
            key("b", "B", 5), key("n", "N", 17), key("m", "M", 16),
            key("comma", ",", 54), key("dot", ".", 55), key("slash", "/", 56),
            mod("rshift", "Shift", ModifierKey.RIGHT_SHIFT, 2.0f),
        ),
    )

    // ── Нижний ряд — зависит от платформы цели ────────────────────
    // Windows: Ctrl Win Alt Space Alt Win Menu Ctrl
    private val windowsBottomRow: List<FullKeyDef> = listOf(
        mod("lctrl", "Ctrl", ModifierKey.LEFT_CTRL, 1.2f),
        mod("lgui", "Win", ModifierKey.LEFT_GUI, 1.2f),
        mod("lalt", "Alt", ModifierKey.LEFT_ALT, 1.2f),
        key("space", "Space", 44, 5.5f),
        mod("ralt", "Alt", ModifierKey.RIGHT_ALT, 1.2f),
        mod("rgui", "Win", ModifierKey.RIGHT_GUI, 1.2f),
        key("menu", "Menu", 101, 1.2f),
        mod("rctrl", "Ctrl", ModifierKey.RIGHT_CTRL, 1.2f),
    )

    // Apple: Ctrl Opt Cmd Space Cmd Opt Ctrl
    private val appleBottomRow: List<FullKeyDef> = listOf(
        mod("lctrl", "⌃", ModifierKey.LEFT_CTRL, 1.25f),
        mod("lalt", "⌥", ModifierKey.LEFT_ALT, 1.25f),
        mod("lgui", "⌘", ModifierKey.LEFT_GUI, 1.35f),
        key("space", "Space", 44, 6.2f),
        mod("rgui", "⌘", ModifierKey.RIGHT_GUI, 1.35f),
        mod("ralt", "⌥", ModifierKey.RIGHT_ALT, 1.25f),
        mod("rctrl", "⌃", ModifierKey.RIGHT_CTRL, 1.25f),
    )

    /** Строки основной буквенной части под заданный host target. */
    fun mainRows(host: HostTarget): List<List<FullKeyDef>> {
        // This when is used as an expression and has no else branch, so it must be exhaustive;
        // adding a new Platform value stops compilation until a branch is added here.
        val bottom = when (host.effectivePlatform) {
            // The Apple row has seven keys and no Menu key, with the order Ctrl, Option, Command;
            // its widths still total 13.9 (four 1.25 keys, two 1.35 keys and a 6.2 space), the
            // same as the Windows row.
            Platform.MAC -> appleBottomRow
            // The Windows row has eight keys: seven at 1.2 (8.4) plus a 5.5 space, which also
            // totals 13.9.
            Platform.WINDOWS -> windowsBottomRow
        }
        // The platform row is appended after the five letter rows, so it is always the sixth and
        // last row. Each call builds a new outer list, but the inner row lists are the same shared
        // instances.
        return letterRows + listOf(bottom)
    }

    /** По умолчанию — раскладка Windows. */
    val mainRows: List<List<FullKeyDef>> = mainRows(HostTarget.WINDOWS)

    // ── Nav cluster — static (4 ряда: два nav-ряда и два ряда стрелок) ──
    val navCluster: List<List<FullKeyDef>> = listOf(
        listOf(
            key("ins", "Ins", 73), key("home", "Home", 74), key("pgup", "PgUp", 75),
        ),
        listOf(
            key("del", "Del", 76), key("end", "End", 77), key("pgdn", "PgDn", 78),
        ),
        listOf(gap(1f), key("up", "↑", 82), gap(1f)),
        listOf(
            key("left", "←", 80),
            key("down", "↓", 81),
            key("right", "→", 79),
        ),
    )

    // ── Numpad — static (5 рядов) ─────────────────────────────────
    val numpad: List<List<FullKeyDef>> = listOf(
        listOf(
            key("nl", "Num", 83),
            key("kd", "/", 84),
            key("km", "*", 85),
            key("kmi", "-", 86),
        ),
        listOf(
            key("k7", "7", 95),
            key("k8", "8", 96),
            key("k9", "9", 97),
            key("kp", "+", 87),
        ),
        listOf(
            key("k4", "4", 92),
            key("k5", "5", 93),
            key("k6", "6", 94),
            gap(1f),
        ),
        listOf(
            key("k1", "1", 89),
            key("k2", "2", 90),
            key("k3", "3", 91),
            key("ke", "Ent", 88),
        ),
        listOf(
            key("k0", "0", 98, 2f),
            key("kdot", ".", 99),
            gap(1f),
        ),
    )
}
