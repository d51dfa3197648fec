/*
 * Draws a rounded, shadowed panel whose radius and fill come from the current skin. The modifiers
 * wrap the caller's content in a fixed order: shadow, clip, fill, tap handling and then inner
 * padding.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens

/*
 * A padded, shadowed card that wraps its content in a filled box.
 * Taps on the card are consumed without any indication.
 */
@Composable
private fun SoftSheetCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Reading the skin from composition means the card recomposes with the new radius and fill
    // when the provided skin changes.
    val tokens = LocalSkin.current
    val shape = RoundedCornerShape(tokens.panelRadius)
    // One translucent black is used for both the ambient and spot shadow colors, so the two shadow
    // layers match.
    val shadow = Color.Black.copy(alpha = 0.45f)
    // Remembered so the same interaction source survives recomposition instead of being recreated
    // on each pass.
    val interactions = remember { MutableInteractionSource() }
    // The shadow comes before the clip and uses clip = false, so it is drawn outside the clipped
    // bounds. Padding comes last, so it insets the content without shrinking the filled area.
    Box(
        modifier = modifier
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = shadow,
                spotColor = shadow,
            )
            .clip(shape)
            .background(tokens.panelFill)
            .clickable(interactionSource = interactions, indication = null, onClick = {})
            .padding(PanelTokens.padding),
    ) {
        // The inner box fills the padded area, so content can align against the full inner bounds.
        Box(Modifier.fillMaxSize()) { content() }
    }
}
