/*
 * Turns shortcut text such as "Ctrl+Shift+S", "F5" or "!" into a KeyAction of modifiers and USB
 * HID key codes, and formats such actions back into labels. parse folds full-width and Chinese
 * punctuation to ASCII, rejects a chord still ending in '+', rewrites a literal plus key as the
 * word plus, splits on '+', and tries each part as a modifier, then as a shifted US symbol, then
 * as a plain key. The format overloads and keyToken run the mapping in reverse, so a shifted
 * symbol reads back as Shift plus its base key.
 */
package com.galvidex.mobile.preset

/**
 * 解析键位文本（Ctrl+Shift+S / Cmd+Z / F5 / A）为 KeyAction。
 * 内置全角字符与中文标点到 ASCII 的归一化。
 */
object ShortcutParser {

    fun parse(raw: String): KeyAction? {
        val text = raw.trim()
        // Blank input yields an action with an empty label rather than null; null is kept for text
        // that cannot be parsed.
        if (text.isEmpty()) return KeyAction(label = "")
        val normalized = normalizeInput(text)
        // Text like "Ctrl+" is rejected here, because the split below would drop the trailing
        // empty part and accept it as a modifier-only chord.
        if (isIncompleteChord(normalized)) return null
        val expanded = protectPlusKey(normalized)
        val parts = expanded.split('+').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null

        // The linked set drops a repeated modifier and keeps the typed order, so
        // "Shift+Ctrl+Shift+A" keeps Shift before Ctrl.
        val modifiers = linkedSetOf<ModifierKey>()
        val keys = mutableListOf<Int>()

        // The order of tries matters: a part such as "plus" or "!" is read as a shifted symbol,
        // which adds SHIFT with its base key. A part matching none of the three lookups makes the
        // whole text invalid.
        for (p in parts) {
            val mod = parseModifier(p)
            if (mod != null) {
                modifiers.add(mod)
                continue
            }
            val shiftedKey = parseShiftedSymbol(p)
            if (shiftedKey != null) {
                modifiers.add(ModifierKey.SHIFT)
                keys.add(shiftedKey)
                continue
            }
            val key = parseKeyToken(p)
            if (key != null) {
                keys.add(key)
                continue
            }
            return null
        }

        // A modifier-only chord such as "Ctrl" passes with an empty key list.
        if (keys.isEmpty() && modifiers.isEmpty()) return null

        // Only the first six keys are kept, in both the label and the action, matching the six key
        // slots of a standard HID keyboard report.
        val label = format(modifiers.toList(), keys.take(6))
        return KeyAction(
            modifiers = modifiers.toList(),
            keys = keys.take(6),
            label = label
        )
    }

    /** 将全角字符与中文标点折叠为对应的 ASCII 字符 */
    fun normalizeInput(raw: String): String {
        if (raw.isEmpty()) return raw
        val sb = StringBuilder(raw.length)
        for (ch in raw) {
            sb.append(foldChar(ch))
        }
        return sb.toString()
    }

    /** 用户正在输入修饰键组合（尚未选主键），如 "Ctrl+" */
    fun isIncompleteChord(raw: String): Boolean {
        // It folds again because this public method may get raw text. Every folded output is
        // ASCII, and no ASCII character is folded, so parse's already-normalized input passes
        // through unchanged.
        val text = normalizeInput(raw).trim()
        if (text.isEmpty()) return false
        if (text == "+") return false // 单独的加号视为按键
        // "Ctrl++" is read as Ctrl with the plus key, not as an unfinished chord.
        if (text.contains("++")) return false
        return text.endsWith('+')
    }

    /**
     * 将键名中的 + 保护起来，避免和修饰键分隔符混淆。
     * - ++ -> +plus
     * - 单独的 + -> plus
     */
    private fun protectPlusKey(raw: String): String {
        var s = raw
        // For example, "Ctrl++" becomes "Ctrl+plus". parse then reads it as Shift with key 46 and
        // labels it "Ctrl+Shift+=".
        while (s.contains("++")) {
            s = s.replace("++", "+plus")
        }
        return if (s == "+") "plus" else s
    }

    fun format(action: KeyAction): String {
        if (action.keys.isEmpty() && action.modifiers.isEmpty()) {
            // With no codes, the stored label is the only text left, and a blank label collapses
            // to "".
            return if (action.label.isBlank()) "" else action.label
        }
        return format(action.modifiers, action.keys).ifBlank { action.label }
    }

    fun format(modifiers: List<ModifierKey>, keys: List<Int>): String {
        val parts = mutableListOf<String>()
        // Generic, left and right variants share one name, and every GUI variant prints as "Win",
        // even when typed as "cmd".
        parts.addAll(modifiers.distinct().map { mod ->
            when (mod) {
                ModifierKey.CTRL, ModifierKey.LEFT_CTRL, ModifierKey.RIGHT_CTRL -> "Ctrl"
                ModifierKey.SHIFT, ModifierKey.LEFT_SHIFT, ModifierKey.RIGHT_SHIFT -> "Shift"
                ModifierKey.ALT, ModifierKey.LEFT_ALT, ModifierKey.RIGHT_ALT -> "Alt"
                ModifierKey.GUI, ModifierKey.LEFT_GUI, ModifierKey.RIGHT_GUI -> "Win"
            }
        })
        parts.addAll(keys.map { keyToken(it) })
        return parts.joinToString("+")
    }

    private fun parseModifier(token: String): ModifierKey? = when (token.lowercase()) {
        "ctrl", "control", "ctl" -> ModifierKey.CTRL
        "shift", "shft" -> ModifierKey.SHIFT
        "alt", "option", "opt" -> ModifierKey.ALT
        "cmd", "command", "gui", "win", "meta", "super" -> ModifierKey.GUI
        else -> null
    }

    /** 键名 → USB HID 键码 */
    private fun parseKeyToken(token: String): Int? {
        val text = token.trim()
        if (text.length == 1) {
            val ch = text[0]
            return when {
                // Letter codes come from HidKeyCodes.letter. Digits follow HID order, with 0 after
                // 9: '1' (char code 49) minus 19 gives 30, '9' gives 38, and '0' is 39.
                ch in 'a'..'z' || ch in 'A'..'Z' -> HidKeyCodes.letter(ch)
                ch == '0' -> 39
                ch in '1'..'9' -> ch.code - 19
                else -> symbolKey(ch)
            }
        }
        return when (text.lowercase()) {
            "f1" -> 58; "f2" -> 59; "f3" -> 60; "f4" -> 61
            "f5" -> 62; "f6" -> 63; "f7" -> 64; "f8" -> 65
            "f9" -> 66; "f10" -> 67; "f11" -> 68; "f12" -> 69
            "enter", "ret", "return" -> 40
            "esc", "escape" -> 41
            "tab" -> 43
            "space", "spc", "空格" -> 44
            "bksp", "backspace", "bs" -> 42
            "del", "delete" -> 76
            "ins", "insert" -> 73
            "home" -> 74
            "end" -> 77
            "pgup", "pageup" -> 75
            "pgdn", "pagedown" -> 78
            "up", "↑" -> 82
            "down", "↓" -> 81
            "left", "←" -> 80
            "right", "→" -> 79
            "lbracket", "leftbracket", "lbrack" -> 47
            "rbracket", "rightbracket", "rbrack" -> 48
            "minus", "dash", "hyphen" -> 45
            "equal", "equals", "eq" -> 46
            "backslash", "bslash" -> 49
            "semicolon", "semi" -> 51
            "quote", "apostrophe", "apos" -> 52
            "grave", "backtick", "tildekey" -> 53
            "comma" -> 54
            "period", "dot", "point" -> 55
            "slash" -> 56
            else -> null
        }
    }

    /** US 键盘上带 Shift 的符号（! @ # 等）→ 基础键 HID */
    private fun parseShiftedSymbol(token: String): Int? {
        // This returns the unshifted base key, and the caller adds SHIFT; for example, '@' gives
        // 31, the same key as '2'. Longer tokens are matched as word names.
        if (token.length == 1) {
            return when (token[0]) {
                '!' -> 30
                '@' -> 31
                '#' -> 32
                '$' -> 33
                '%' -> 34
                '^' -> 35
                '&' -> 36
                '*' -> 37
                '(' -> 38
                ')' -> 39
                '_' -> 45
                '+' -> 46
                '{' -> 47
                '}' -> 48
                '|' -> 49
                ':' -> 51
                '"' -> 52
                '~' -> 53
                '<' -> 54
                '>' -> 55
                '?' -> 56
                else -> null
            }
        }
        return when (token.lowercase()) {
            "exclaim", "exclamation", "bang" -> 30
            "at" -> 31
            "hash", "pound" -> 32
            "dollar" -> 33
            "percent", "pct" -> 34
            "caret" -> 35
            "ampersand", "amp" -> 36
            "asterisk", "star" -> 37
            "lparen", "lpar" -> 38
            "rparen", "rpar" -> 39
            "underscore", "under" -> 45
            "plus" -> 46
            "lbrace", "lcurly" -> 47
            "rbrace", "rcurly" -> 48
            "pipe" -> 49
            "colon" -> 51
            "doublequote", "dquote" -> 52
            "tilde" -> 53
            "lt", "lessthan" -> 54
            "gt", "greaterthan" -> 55
            "question", "qmark" -> 56
            else -> null
        }
    }

    /**
     * Unshifted punctuation maps to the same codes as its shifted partner in parseShiftedSymbol,
     * so '-' and '_' are both 45.
     */
    private fun symbolKey(ch: Char): Int? = when (ch) {
        '[' -> 47
        ']' -> 48
        '-' -> 45
        '=' -> 46
        '\\' -> 49
        ';' -> 51
        '\'' -> 52
        '`' -> 53
        ',' -> 54
        '.' -> 55
        '/' -> 56
        else -> null
    }

    /**
     * This reverses the parse tables, so a shifted symbol comes back as its base key, for example
     * 31 → "2". F keys subtract 57, so 58 gives F1. Codes not listed print as lowercase hex, for
     * example 100 → "0x64".
     */
    private fun keyToken(code: Int): String = when (code) {
        in 4..29 -> ('A' + (code - 4)).toString()
        in 30..38 -> ('1' + (code - 30)).toString()
        39 -> "0"
        40 -> "Enter"
        41 -> "Esc"
        43 -> "Tab"
        44 -> "Space"
        42 -> "Backspace"
        76 -> "Del"
        73 -> "Ins"
        74 -> "Home"
        77 -> "End"
        75 -> "PgUp"
        78 -> "PgDn"
        82 -> "Up"
        81 -> "Down"
        80 -> "Left"
        79 -> "Right"
        47 -> "["
        48 -> "]"
        45 -> "-"
        46 -> "="
        49 -> "\\"
        51 -> ";"
        52 -> "'"
        53 -> "`"
        54 -> ","
        55 -> "."
        56 -> "/"
        in 58..69 -> "F${code - 57}"
        else -> "0x" + code.toString(16)
    }

    /**
     * The full-width block U+FF01..U+FF5E sits exactly 0xFEE0 above printable ASCII, so U+FF21
     * minus 0xFEE0 is 0x41, 'A'. Because when takes the first match, characters in that block use
     * this branch. Characters not listed are returned unchanged.
     */
    private fun foldChar(ch: Char): Char = when (ch) {
        in '\uFF01'..'\uFF5E' -> (ch.code - 0xFEE0).toChar()
        '\u3000' -> ' '
        '\u3002' -> '.'
        '\u3001' -> ','
        '\u300C', '\u300E', '\u3010', '\u3014', '\u3016', '\u301A' -> '['
        '\u300D', '\u300F', '\u3011', '\u3015', '\u3017', '\u301B' -> ']'
        '\u2018', '\u2019', '\u201A', '\u201B' -> '\''
        '\u201C', '\u201D', '\u201E', '\u201F' -> '"'
        '\u2013', '\u2014' -> '-'
        '\u2022', '\u2219', '\u00B7', '\uFF65' -> '`'
        '\uFF08' -> '('
        '\uFF09' -> ')'
        '\uFFE5', '\u00A5' -> '$'
        '\u00A6', '\uFF5C' -> '|'
        '\u2026', '\u22EF' -> '.'
        '\u00D7' -> '*'
        '\u00F7' -> '/'
        '\u2032' -> '\''
        '\u2033' -> '"'
        '\uFE62' -> '+'
        '\uFE63', '\uFF0D', '\u2500' -> '-'
        '\u3008', '\u300A' -> '<'
        '\u3009', '\u300B' -> '>'
        '\uFF5E' -> '~'
        else -> ch
    }
}
