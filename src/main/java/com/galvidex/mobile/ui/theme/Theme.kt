/*
 * Builds the app's Material3 theme from whichever skin is current in composition, and exposes
 * fixed color tokens copied from one catalog lookup. PingerTheme reads LocalSkin.current, maps the
 * skin's fields onto a dark color scheme, replaces three typography styles with skin-tinted ones,
 * and wraps its content in MaterialTheme with both.
 */
package com.galvidex.mobile.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * This single SkinCatalog lookup is the source for every token below, so changing the skin named
 * here changes all of them together.
 */
private val Fallback = SkinCatalog.of(ControllerSkin.CLAY)

// ─────────────────────────────────────────────────────────────────────────────
// Static token holders.
//
// These top-level vals are read once from the Clay skin when the file is
// loaded. They do not follow the active skin; code that must react to skin
// changes reads LocalSkin.current inside composition instead.
// ─────────────────────────────────────────────────────────────────────────────

// Surfaces
val PanelBg: Color        = Fallback.bgBottom
/**
 * SurfaceElevated and PanelFill both take panelFill, so they always match.
 */
val SurfaceElevated: Color = Fallback.panelFill
val ShellBg: Color        = Fallback.bgTop
val ShellBgBottom: Color  = Fallback.bgBottom
val PanelFill: Color      = Fallback.panelFill
val KeyFill: Color        = Fallback.keyFill
val KeyFillPressed: Color = Fallback.keyFillPressed

// Key fills
val KeyDark: Color        = Fallback.keyFill
/**
 * The light and dark key names do not select different fields: KeyDarkTop and KeyLight both take
 * keyFillLight, while KeyDark and KeyLightDeep take keyFill.
 */
val KeyDarkTop: Color     = Fallback.keyFillLight
val KeyLight: Color       = Fallback.keyFillLight
val KeyLightDeep: Color   = Fallback.keyFill

// Text
val TextPrimary: Color    = Fallback.textPrimary
val TextMuted: Color      = Fallback.textMuted
/**
 * TextOnLight resolves to textPrimary, the same color as TextPrimary.
 */
val TextOnLight: Color    = Fallback.textPrimary

// Accents
val Accent: Color         = Fallback.accent
/**
 * Most accent names share the one accent color, but AccentViolet and AccentCoral take textMuted
 * instead.
 */
val AccentBlue: Color     = Fallback.accent
val AccentCyan: Color     = Fallback.accent
val AccentViolet: Color   = Fallback.textMuted
val AccentCoral: Color    = Fallback.textMuted
val AccentGold: Color     = Fallback.accent
val AccentAmber: Color    = Fallback.accent
val AccentTeal: Color     = Fallback.accent

// Component tokens
val ButtonFace: Color     = Fallback.keyFill
/**
 * ButtonFace and ButtonPressed carry the same colors as KeyFill and KeyFillPressed.
 */
val ButtonPressed: Color  = Fallback.keyFillPressed
val Scrim: Color          = Fallback.scrim
val KeyCodeChip: Color    = Fallback.chip

/**
 * Pinger design-system theme. Provides:
 *  - Material3 dark colorScheme seeded from the active skin's [SkinTokens].
 *  - A typography ramp (system sans) overriding titleLarge, bodyMedium and labelSmall.
 *
 * The skin is read from [LocalSkin].
 */
@Composable
fun PingerTheme(content: @Composable () -> Unit) {
    // Reading the composition local here ties this composable to the provided skin, so the scheme
    // and typography are rebuilt when a different skin is supplied.
    val skin = LocalSkin.current
    // Slots not named in this call, such as error, keep darkColorScheme's defaults and do not
    // follow the skin.
    val colorScheme: ColorScheme = darkColorScheme(
        primary                 = skin.accent,
        onPrimary               = skin.accentOn,
        secondary               = skin.textPrimary,
        onSecondary             = skin.bgBottom,
        tertiary                = skin.keyFill,
        background              = skin.bgBottom,
        onBackground            = skin.textPrimary,
        surface                 = skin.panelFill,
        onSurface               = skin.textPrimary,
        onSurfaceVariant        = skin.textMuted,
        surfaceContainer        = skin.panelFill,
        surfaceContainerHigh    = skin.keyFill,
        surfaceContainerHighest = skin.keyFillLight,
        surfaceContainerLow     = skin.panelFill,
        surfaceContainerLowest  = skin.bgBottom,
    )

    // The base comes from any enclosing MaterialTheme, or Material3's defaults if there is none;
    // copy keeps every style except the three replaced below.
    val baseTypography = MaterialTheme.typography
    val typography = baseTypography.copy(
        titleLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.SemiBold,
            fontSize   = 18.sp,
            color      = skin.textPrimary,
        ),
        bodyMedium = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize   = 13.sp,
            color      = skin.textPrimary,
        ),
        labelSmall = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize   = 10.sp,
            color      = skin.textMuted,
        ),
    )

    // Content composed inside sees these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)
}
