/*
 * Wraps fourteen captured values as a function of a Composer and a changed flag. Each invoke
 * forwards all of them in constructor order, followed by the composer and changed, to
 * layoutEditorScreenLambda12 and returns its result. The properties are read-only, so every call
 * passes the same values.
 */
package com.galvidex.mobile.ui

import androidx.compose.runtime.Composer
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.ControlId

class LayoutEditorScreenLambda12(
    val state: UiState,
    val first: () -> Unit,
    val second: () -> Unit,
    val third: (ControlId, Float, Float, Float, Float) -> Unit,
    val fourth: (Composer, Int) -> Unit,
    val fifth: (Any?, Composer, Int) -> Unit,
    val sixth: (Composer, Int) -> Unit,
    val seventh: (Composer, Int) -> Unit,
    val eighth: (LayoutSlot) -> Unit,
    val ninth: (Boolean) -> Unit,
    val tenth: () -> Unit,
    val eleventh: Int,
    val twelfth: Int,
    val thirteenth: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changed: Int): Any? {
        return layoutEditorScreenLambda12(state, first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth, eleventh, twelfth, thirteenth, composer, changed)
    }
}
