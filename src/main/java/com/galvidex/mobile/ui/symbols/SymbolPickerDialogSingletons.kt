/*
 * Defines two shared composable label lambdas that show the shortcut_symbol_done and
 * shortcut_symbol_clear strings. Done is drawn in AccentBlue and Clear in TextMuted.
 */
package com.galvidex.mobile.ui.symbols

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.AccentBlue
import com.galvidex.mobile.ui.theme.TextMuted

/**
 * The RowScope receiver fits row-based content slots, and stringResource resolves the text during
 * composition.
 */
internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.shortcut_symbol_done),
        color = AccentBlue,
    )
}

internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.shortcut_symbol_clear),
        color = TextMuted
    )
}
