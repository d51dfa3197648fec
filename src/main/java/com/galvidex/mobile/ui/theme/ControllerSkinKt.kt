@file:JvmName("ControllerSkinKt")

package com.galvidex.mobile.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galvidex.mobile.preset.KeyTone
import kotlin.math.pow

/** Az aktuális kontroller-skin tokenjei; alapértéke a CLAY skin. */
val LocalSkin: ProvidableCompositionLocal<SkinTokens> = staticCompositionLocalOf { SkinCatalog.of(ControllerSkin.CLAY) }

/**
 * A skin lokalizált megjelenített neve.
 */
@Composable
fun ControllerSkin.localizedTitle(): String = stringResource(titleRes)

/** WCAG2 relatív luminancia egy Compose színre. */
fun Color.relativeLuminance(): Float {
    fun channel(c: Float): Float {
        val v = c.coerceIn(0f, 1f)
        // Clamping keeps each channel, and so the luminance, within 0..1. Alpha is ignored.
        return if (v <= 0.03928f) v / 12.92f else ((v + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }
    return 0.2126f * channel(red) + 0.7152f * channel(green) + 0.0722f * channel(blue)
}

/** WCAG2 kontraszt-arány (1..21) két szín között. */
fun contrastRatio(a: Color, b: Color): Float {
    // The 0.05 offset keeps the ratio finite at luminance 0. Black on white gives 1.05/0.05 = 21.
    val la = a.relativeLuminance() + 0.05f
    val lb = b.relativeLuminance() + 0.05f
    // Max over min makes the ratio independent of argument order and never below 1.
    return maxOf(la, lb) / minOf(la, lb)
}

/**
 * A [preferred] színt adja vissza, ha elég kontrasztos a [bg] háttéren, különben a világos
 * és a sötét tinta közül a kontrasztosabbat.
 */
fun contrastingCaptionColor(bg: Color, preferred: Color): Color {
    // A preferred color reaching 3:1 is kept unchanged. Only below that are the fixed inks
    // compared.
    val minCaptionContrast = 3.0f
    if (contrastRatio(preferred, bg) >= minCaptionContrast) return preferred
    val whiteInk = Color(0xFFF5F5F2)
    val darkInk = Color(0xFF121212)
    // On a tie the light ink is chosen.
    return if (contrastRatio(whiteInk, bg) >= contrastRatio(darkInk, bg)) whiteInk else darkInk
}

/**
 * A gombfelirat színe a gomb tónusához mérve; kiemelt kitöltésnél ([accentFill]) a
 * [SkinTokens.accentOn].
 */
fun SkinTokens.captionInk(tone: KeyTone, accentFill: Boolean = false): Color {
    // An accent fill returns accentOn without any contrast check.
    if (accentFill) return accentOn
    val bg = when (tone) {
        KeyTone.DARK -> keyFill
        KeyTone.LIGHT -> keyFillLight
    }
    return contrastingCaptionColor(bg, textPrimary)
}
