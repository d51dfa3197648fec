/*
 * Keeps the trackpad screen's back label as one shared row-content lambda, created once with the
 * object, that shows the localized back text in accentBlue.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.accentBlue

// Shared composable lambda instances used by the trackpad screen.
object `ComposableSingletons$TrackpadScreenKt` {

    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.shortcut_back), color = accentBlue)
    }
}
