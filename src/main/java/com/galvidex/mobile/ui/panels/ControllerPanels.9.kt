/*
 * Two stateless chip composables for a settings panel: a locale picker row and a caption on/off
 * chip. Both take colors from LocalSkin, and the caller owns the selected locale or checked flag,
 * updating it in the callback so the chips recompose. The active state shows as an accent-tinted
 * background with accent text.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.ui.theme.LocalSkin

// One chip per available locale; the selected one is highlighted.
@Composable
private fun LanguageRow(
    locale: AppLocale,
    onLocaleChange: (AppLocale) -> Unit,
) {
    val tokens = LocalSkin.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow AppLocale.entries declaration order, so a new enum entry adds a chip here
        // with no other change.
        for (option in AppLocale.entries) {
            // Tapping the already active chip still calls onLocaleChange with the same value.
            val active = option == locale
            Text(
                option.label,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (active) tokens.accent.copy(alpha = 0.18f) else tokens.keyFill)
                    .clickable { onLocaleChange(option) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = if (active) tokens.accent else tokens.textPrimary,
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

// Text chip that shows a check mark in front of the label while enabled.
@Composable
private fun CaptionToggle(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalSkin.current
    // Clip comes before background and clickable so the tint and ripple keep the rounded shape,
    // and the padding inside clickable makes the whole chip tappable; the added check mark widens
    // the chip while checked.
    Text(
        if (checked) "\u2713 $label" else label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (checked) tokens.accent.copy(alpha = 0.16f) else tokens.keyFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (checked) tokens.accent else tokens.textMuted,
        fontSize = 11.sp,
    )
}
