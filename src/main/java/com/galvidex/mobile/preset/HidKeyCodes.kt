package com.galvidex.mobile.preset

/** USB HID keyboard usage ids (usage page 0x07). */
object HidKeyCodes {
    /** 'a'/'A' is 4 … 'z'/'Z' is 29. */
    fun letter(ch: Char): Int = 4 + (ch.lowercaseChar() - 'a')
}
