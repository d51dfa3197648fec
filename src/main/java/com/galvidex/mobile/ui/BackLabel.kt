/*
 * Renders the localized back label as semibold text in the skin's accent color, and can only be
 * called from inside a Row.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.SkinTokens

@Composable
internal fun RowScope.BackLabel(skin: SkinTokens) {
	Text(
		stringResource(R.string.action_back),
		color = skin.accent,
		fontWeight = FontWeight.SemiBold,
	)
}
