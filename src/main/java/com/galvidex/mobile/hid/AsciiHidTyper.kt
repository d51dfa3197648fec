/*
 * Converts short text into HID key actions, or into an ASCII string whose every char has one.
 * toAction maps a char to a usage code plus SHIFT where needed, falling back to symbolKey, and
 * isAsciiTypable checks a whole string against it. toHidTypeable chooses what to type in this
 * order: a curated English macro, the text itself, curated pinyin, then an ICU Han-to-Latin fold.
 * needsImeConfirm and isVibeSubmitPhrase classify input with the same lookups.
 */
package com.galvidex.mobile.hid

import android.icu.text.Transliterator
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.ModifierKey

/** Maps text to HID key actions when every char is typable without IME. */
object AsciiHidTyper {

    /**
     * Empty text is never typable, and a single char without a mapping rejects the whole string.
     */
    fun isAsciiTypable(text: String): Boolean =
        text.isNotEmpty() && text.all { it == ' ' || toAction(it) != null }

    fun toAction(ch: Char): KeyAction? = when {
        // Both line-break chars map to the same key, so "\r\n" types it twice.
        ch == '\n' || ch == '\r' -> KeyAction(emptyList(), listOf(0x28), "↵")
        ch == '\t' -> KeyAction(emptyList(), listOf(0x2B), "Tab")
        ch == ' ' -> KeyAction(emptyList(), listOf(0x2C), " ")
        // Letters share one run starting at 0x04. 'C' lowercases to 'c', giving 0x04 + 2 = 0x06,
        // with SHIFT added because the input was upper case.
        ch.lowercaseChar() in 'a'..'z' -> {
            val key = 0x04 + (ch.lowercaseChar() - 'a')
            val mods = if (ch.isUpperCase()) listOf(ModifierKey.SHIFT) else emptyList()
            KeyAction(mods, listOf(key), ch.toString())
        }
        // Digits 1 to 9 run from 0x1E, so '3' gives 0x1E + 2 = 0x20. '0' follows '9' at 0x1E + 9 =
        // 0x27 rather than preceding '1'.
        ch in '1'..'9' -> KeyAction(emptyList(), listOf(0x1E + (ch - '1')), ch.toString())
        ch == '0' -> KeyAction(emptyList(), listOf(0x27), "0")
        else -> symbolKey(ch)
    }

    /** English macro for common Korean, Japanese and Chinese Vibe phrases. */
    fun englishForVibePhrase(text: String): String? = when (text.trim()) {
        "이 코드를 설명해 줘", "このコードを説明して", "解释一下这段代码",
        "Explain this code" -> "Explain this code"
        "다시 수정해 줘", "もう一度直して", "再改一版", "Revise this" -> "Revise this"
        "계속", "続けて", "继续", "Continue" -> "Continue"
        "확인", "好的", "OK" -> "OK"
        else -> null
    }

    /** Mandarin pinyin (no tones) for common Vibe phrases. */
    fun pinyinForPhrase(text: String): String? = when (text.trim()) {
        "이 코드를 설명해 줘", "このコードを説明して", "解释一下这段代码" -> "jieshiyixiazheduandaima"
        "もう一度直して", "再改一版", "다시 수정해 줘" -> "zaigaiyiban"
        "好的", "확인" -> "haode"
        "继续", "계속", "続けて" -> "jixu"
        else -> null
    }

    /** Best auto path: curated English first, then direct ASCII, curated pinyin, then Han fold. */
    fun toHidTypeable(text: String): String? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        // Order matters. Curated phrases are checked before the ASCII test, and curated pinyin
        // before the ICU fold, so listed phrases always get their fixed output.
        englishForVibePhrase(trimmed)?.let { return it }
        if (isAsciiTypable(trimmed)) return trimmed
        pinyinForPhrase(trimmed)?.let { return it }
        // Null when no step applies, for example kana-only or Hangul-only text outside the curated
        // lists.
        return hanToPinyinAscii(trimmed)
    }

    /** True when the text is neither plain ASCII nor an English macro but can still be typed as pinyin. */
    fun needsImeConfirm(text: String): Boolean {
        val trimmed = text.trim()
        // Plain ASCII and English macros type directly, so only text that needs pinyin (curated or
        // folded) reports true. Empty text reports false.
        if (trimmed.isEmpty() || isAsciiTypable(trimmed)) return false
        if (englishForVibePhrase(trimmed) != null) return false
        return toHidTypeable(trimmed) != null
    }

    /** True when the trimmed text maps to a curated English macro. */
    fun isVibeSubmitPhrase(text: String): Boolean =
        englishForVibePhrase(text.trim()) != null

    private fun hanToPinyinAscii(text: String): String? {
        // Only text with at least one char in the CJK Unified Ideographs block 0x4E00..0x9FFF is
        // folded. Other scripts return null without calling ICU.
        if (text.none { it.code in 0x4E00..0x9FFF }) return null
        // An ICU failure, or an empty or untypable result after filtering, yields null.
        return runCatching {
            // The chain romanizes Han, decomposes, strips combining tone marks, recomposes and
            // lowercases. The filter then drops spaces and punctuation, so syllables run together
            // like the curated entries, such as "jixu".
            val latin = Transliterator.getInstance("Han-Latin; NFD; [:Nonspacing Mark:] Remove; NFC; Lower")
                .transliterate(text)
            latin.filter { ch -> ch in 'a'..'z' || ch in '0'..'9' }
        }.getOrNull()?.takeIf { it.isNotEmpty() && isAsciiTypable(it) }
    }

    /**
     * Shifted symbols reuse the usage code of their unshifted partner; for example, '-' and '_'
     * both use 0x2D. '!' through ')' reuse the digit codes 0x1E..0x27 with SHIFT.
     */
    private fun symbolKey(ch: Char): KeyAction? = when (ch) {
        '-' -> KeyAction(emptyList(), listOf(0x2D), "-")
        '_' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x2D), "_")
        '=' -> KeyAction(emptyList(), listOf(0x2E), "=")
        '+' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x2E), "+")
        '.' -> KeyAction(emptyList(), listOf(0x37), ".")
        '>' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x37), ">")
        ',' -> KeyAction(emptyList(), listOf(0x36), ",")
        '<' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x36), "<")
        '/' -> KeyAction(emptyList(), listOf(0x38), "/")
        '?' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x38), "?")
        ':' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x33), ":")
        ';' -> KeyAction(emptyList(), listOf(0x33), ";")
        '\'' -> KeyAction(emptyList(), listOf(0x34), "'")
        '"' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x34), "\"")
        '`' -> KeyAction(emptyList(), listOf(0x35), "`")
        '~' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x35), "~")
        '[' -> KeyAction(emptyList(), listOf(0x2F), "[")
        '{' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x2F), "{")
        ']' -> KeyAction(emptyList(), listOf(0x30), "]")
        '}' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x30), "}")
        '\\' -> KeyAction(emptyList(), listOf(0x31), "\\")
        '|' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x31), "|")
        '!' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x1E), "!")
        '@' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x1F), "@")
        '#' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x20), "#")
        '$' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x21), "$")
        '%' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x22), "%")
        '^' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x23), "^")
        '&' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x24), "&")
        '*' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x25), "*")
        '(' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x26), "(")
        ')' -> KeyAction(listOf(ModifierKey.SHIFT), listOf(0x27), ")")
        else -> null
    }
}
