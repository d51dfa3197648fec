/*
 * Renders a key caption as an optional symbol image (via KeySymbolImage) above an optional text
 * label, both tinted with one color and centered in the given space. Each part appears only when
 * its flag is set and its content is not blank.
 */
package com.galvidex.mobile.ui.symbols

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun KeyCaption(
    label: String,
    symbol: String?,
    color: Color,
    showSymbol: Boolean,
    showLabel: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    fontSize: TextUnit = 11.sp,
    weight: FontWeight = FontWeight.SemiBold,
) {
    // A null, empty or whitespace-only symbol hides the image even when showSymbol is true; for
    // example, symbol " " gives false.
    val symbolVisible = showSymbol && !symbol.isNullOrBlank()
    val labelVisible = showLabel && label.isNotBlank()

    // Returning before Column emits nothing, so the caller's modifier and fillMaxSize take no
    // space when both parts are hidden.
    if (!symbolVisible && !labelVisible) return

    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
    ) {
        if (symbolVisible) {
            // The !! cannot throw, since symbolVisible is true only when symbol is non-null.
            KeySymbolImage(
                symbolId = symbol!!,
                color = color,
                size = size
            )
        }

        if (labelVisible) {
            // Long labels wrap to at most two lines, then end in an ellipsis.
            Text(
                text = label,
                color = color,
                fontSize = fontSize,
                fontWeight = weight,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
