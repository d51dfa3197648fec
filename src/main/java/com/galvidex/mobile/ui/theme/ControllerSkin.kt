package com.galvidex.mobile.ui.theme

import android.content.res.Resources
import androidx.annotation.StringRes
import com.galvidex.mobile.R

/**
 * Kontroller-skinek. Az enum neve és a [code] katalógus-kód a stabil azonosító;
 * a megjelenített név [titleRes]-ből lokalizált.
 */
enum class ControllerSkin(val code: String, val titleZh: String, val titleEn: String, @StringRes val titleRes: Int) {
    CLAY("07", "暖陶", "Clay", R.string.skin_clay),
    CREAM("08", "奶油", "Cream", R.string.skin_cream),
    BRAUN("09", "博朗", "Braun", R.string.skin_braun),
    BRUTAL("12", "粗野", "Brutal", R.string.skin_brutal),
    PAPER("16", "纸白", "Paper", R.string.skin_paper),
    OBSIDIAN("18", "黑曜", "Obsidian", R.string.skin_obsidian),
    RUBBER("20", "软黑", "Rubber", R.string.skin_rubber),
    SAKURA("21", "樱粉", "Sakura", R.string.skin_sakura),
    WORLD("22", "世界", "World", R.string.skin_world),
    VIBE("VC", "Vibe", "Vibe", R.string.skin_vibe);

    fun title(res: Resources): String = res.getString(titleRes)

    companion object {
        // This never returns null: blank or unknown input falls back to CLAY.
        fun fromName(raw: String?): ControllerSkin =
            resolveBuiltin(raw) ?: CLAY

        /** Enum-név (kis- és nagybetűtől függetlenül) vagy [code] alapján keres;
         * üres vagy ismeretlen [raw]-ra null. */
        fun resolveBuiltin(raw: String?): ControllerSkin? {
            // Null, empty and whitespace-only input all yield null.
            if (raw.isNullOrBlank()) return null
            // Names match ignoring case, codes match exactly. So "vc" is not found, but "vibe" is.
            // The first match in declaration order wins.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) || it.code == raw }
        }
    }
}
