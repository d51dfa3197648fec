/*
 * Holds a nullable preview state with helpers that read, toggle and clear it, and draws two
 * tappable Compose widgets in the current skin's colors. The preview state is the skin whose
 * preview is open, or null when none is. Selecting a skin or toggling a favorite always sets it
 * back to null. The widgets take their colors from LocalSkin.current. The plain setters at the end
 * only write the given value into their state.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens
import kotlin.Pair

private fun previewSkin(state: MutableState<ControllerSkin?>): ControllerSkin? {
    return state.value
}

/**
 * The description is the label, a space, then the skin's code, so screen readers hear both.
 */
private fun describeSkin(label: String, skin: ControllerSkin, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "${label} ${skin.code}"
}

// Closes the preview before selecting the skin.
private fun selectSkin(onSelect: (ControllerSkin) -> Unit, skin: ControllerSkin, state: MutableState<ControllerSkin?>) {
    state.value = null
    onSelect(skin)
}

// Opens the preview for the skin, or closes it when it is already shown.
private fun togglePreview(skin: ControllerSkin, state: MutableState<ControllerSkin?>) {
    // Equality on ControllerSkin decides this: the first tap on a skin stores it, and a second tap
    // on an equal skin stores null.
    state.value = if (previewSkin(state) == skin) null else skin
}

/**
 * The callback gets the inverted flag, so the new value (true becomes false) and runs before the
 * preview closes, unlike selectSkin.
 */
private fun toggleFavorite(onToggleFavorite: (ControllerSkin, Boolean) -> Unit, skin: ControllerSkin, isFavorite: Boolean, state: MutableState<ControllerSkin?>) {
    onToggleFavorite(skin, !isFavorite)
    state.value = null
}

@Composable
private fun EditTile(
    modifier: Modifier = Modifier,
    icon: ImageVector, label: String,
    onClick: () -> Unit,
) {
    val tokens = LocalSkin.current
    Row(
        modifier = modifier
            .height(PanelTokens.tileHeight)
            .clip(RoundedCornerShape(18.dp))
            .background(tokens.keyFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no description because the label next to it already names the tile.
        Icon(icon, contentDescription = null, tint = tokens.accent)
        Text(
            label,
            color = tokens.textPrimary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SoftActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
) {
    val tokens = LocalSkin.current
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (outlined) tokens.keyFill else tokens.accent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (outlined) tokens.textPrimary else tokens.accentOn,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
        )
    }
}

private fun sheetOverlayValue(state: State<Float>): Float {
    return state.value
}

/**
 * This setter is internal, unlike the private ones. Passing null clears the pair.
 */
internal fun setPresetPair(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
    state.value = pair
}

/**
 * A null savedPreset leaves no preset name.
 */
private fun setPresetName(state: MutableState<String?>, savedPreset: String?) {
    state.value = savedPreset
}

private fun setPresetSelection(state: MutableState<String>, preset: String) {
    state.value = preset
}

private fun setStatusText(state: MutableState<String>, text: String) {
    state.value = text
}
