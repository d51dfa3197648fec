package com.galvidex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.SkinTokens

/**
 * Label of the full keyboard's nav/numpad toggle: names what a tap will do.
 */
@Composable
internal fun RowScope.NavToggleLabel(skin: SkinTokens, navVisible: MutableState<Boolean>) {
	Text(
		stringResource(if (navVisible.value) R.string.keyboard_hide_numpad else R.string.keyboard_show_numpad),
		color = skin.textMuted,
		fontSize = 12.sp,
	)
}
