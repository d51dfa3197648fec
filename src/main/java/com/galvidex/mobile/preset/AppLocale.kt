/*
 * Lists the four supported UI languages with their tags and native labels, and maps a stored tag
 * or the system locale onto one of them.
 */
package com.galvidex.mobile.preset

import android.content.Context

enum class AppLocale(val tag: String, val label: String) {
    ZH("zh", "中文"),
    EN("en", "English"),
    KO("ko", "한국어"),
    JA("ja", "日本語");

    companion object {
        /**
         * Accepts the tag or the enum name in any case, so "ja" and "JA" both give JA. A null or
         * unknown value falls back to ZH.
         */
        fun fromTag(raw: String?): AppLocale =
            entries.firstOrNull { it.tag.equals(raw, true) || it.name.equals(raw, true) } ?: ZH

        /**
         * Matches by language prefix, so "zh-tw" style values still map. Unlike fromTag, a null
         * first locale or an unmatched language yields EN.
         */
        fun fromSystem(context: Context): AppLocale {
            val lang = context.resources.configuration.locales[0]?.language.orEmpty().lowercase()
            return when {
                lang.startsWith("zh") -> ZH
                lang.startsWith("en") -> EN
                lang.startsWith("ko") -> KO
                lang.startsWith("ja") -> JA
                else -> EN
            }
        }
    }
}
