/*
 * Renders the localized release-all label as small muted text inside a Row.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.SkinTokens

@Composable
internal fun RowScope.ReleaseAllLabel(skin: SkinTokens) {
	// The muted color and 12sp size set it apart from accent-colored labels.
	Text(
		stringResource(R.string.keyboard_release_all),
		color = skin.textMuted,
		fontSize = 12.sp,
	)
}
