/*
 * Supplies the pieces of a controller settings panel: small helpers that read or flip the
 * edit-panel flag, helpers that toggle display options, and an about card. The edit-panel flag
 * lives in a caller-owned MutableState. The display toggles never change UiState themselves; they
 * pass the inverted flag to a callback. AboutBlock draws the card using colors from the current
 * skin.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.ui.theme.localSkin

/**
 * Reads through MutableState, so a composable that calls this recomposes when the flag changes.
 */
private fun isEditPanelOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the state is what makes its readers recompose.
 */
private fun setEditPanelOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Computes the opposite of the current flag and hands it to onChange, so the caller applies the
 * update. For example, showKeyLabels true leads to onChange(false).
 */
private fun toggleKeyLabels(onChange: (Boolean) -> Unit, state: UiState) {
    onChange(!state.showKeyLabels)
}

private fun toggleKeyIcons(onChange: (Boolean) -> Unit, state: UiState) {
    onChange(!state.showKeyIcons)
}

private fun toggleHiddenItems(onChange: (Boolean) -> Unit, state: UiState) {
    onChange(!state.showHiddenItems)
}

@Composable
private fun AboutBlock() {
    // Colors come from the active skin, so the card follows theme changes.
    val tokens = localSkin.current
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tokens.keyFill)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.about_title) + stringResource(R.string.about_version, "1.0.5beta"),
            color = tokens.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.about_site),
            modifier = Modifier.clickable { uriHandler.openUri("https://www.maker-site.example/pinger") },
            color = tokens.accent,
            fontSize = 12.sp,
        )
        Text(
            text = stringResource(R.string.about_github),
            modifier = Modifier.clickable { uriHandler.openUri("https://github.com/example-dev/pinger") },
            color = tokens.accent,
            fontSize = 12.sp,
        )
        Text(
            text = stringResource(R.string.about_author),
            color = tokens.textMuted,
            fontSize = 12.sp,
        )
        Text(stringResource(R.string.about_license), color = tokens.textMuted, fontSize = 11.sp)
    }
}
