/*
 * Holds the preset editor's content slots as object-level values, so each is created once when the
 * object initializes and every caller gets the same instance instead of a new lambda per
 * recomposition. Most slots wrap a shared lambda object through composableLambdaInstance with a
 * fixed integer key and a false flag. Each is then cast to the slot type its caller expects: row
 * content, lazy item content or plain content. Only lambda_7 is written inline.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.ui.theme.textMuted

// Shared composable lambda instances used by the preset editor screen.
object `ComposableSingletons$PresetEditorScreenKt` {

    /**
     * The integer is the key handed to composableLambdaInstance, and each slot has its own. The
     * cast only sets the static type callers see.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit =
        composableLambdaInstance(390130326, false, `ComposableSingletons$PresetEditorScreenKt$1`.INSTANCE)
            as @Composable RowScope.() -> Unit

    /**
     * This is the only slot with a LazyItemScope receiver, so it fits an item inside a lazy list.
     */
    internal val lambda_2: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-65138935, false, `ComposableSingletons$PresetEditorScreenKt$4`.INSTANCE)
            as @Composable LazyItemScope.() -> Unit

    internal val lambda_3: @Composable RowScope.() -> Unit =
        composableLambdaInstance(603082672, false, `ComposableSingletons$PresetEditorScreenKt$5`.INSTANCE)
            as @Composable RowScope.() -> Unit

    internal val lambda_4: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1272761428, false, `ComposableSingletons$PresetEditorScreenKt$6`.INSTANCE)
            as @Composable RowScope.() -> Unit

    internal val lambda_5: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-781164076, false, `ComposableSingletons$PresetEditorScreenKt$7`.INSTANCE)
            as @Composable RowScope.() -> Unit

    internal val lambda_6: @Composable RowScope.() -> Unit =
        composableLambdaInstance(430065608, false, `ComposableSingletons$PresetEditorScreenKt$8`.INSTANCE)
            as @Composable RowScope.() -> Unit

    /**
     * It is built directly rather than through composableLambdaInstance. The label is read from
     * resources during composition and drawn in textMuted at 11sp.
     */
    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.shortcut_delete),
            color = textMuted,
            fontSize = 11.sp,
        )
    }

    /**
     * This slot and the three after it take no receiver.
     */
    internal val lambda_8: @Composable () -> Unit =
        composableLambdaInstance(26130119, false, `ComposableSingletons$PresetEditorScreenKt$10`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_9: @Composable () -> Unit =
        composableLambdaInstance(1632097182, false, `ComposableSingletons$PresetEditorScreenKt$11`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_10: @Composable () -> Unit =
        composableLambdaInstance(-715139681, false, `ComposableSingletons$PresetEditorScreenKt$2`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_11: @Composable () -> Unit =
        composableLambdaInstance(1500458631, false, `ComposableSingletons$PresetEditorScreenKt$3`.INSTANCE)
            as @Composable () -> Unit
}
