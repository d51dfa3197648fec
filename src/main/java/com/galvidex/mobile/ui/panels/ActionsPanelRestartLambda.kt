/*
 * Packages a UiState, twenty-eight callbacks of mixed arities and four Int values so that the
 * actions panel body can be run again later with the same inputs. Because the class implements
 * Function2<Composer, Int, Unit>, an instance can be used wherever a (Composer, Int) -> Unit
 * lambda is expected, and calling it only forwards everything to restartActionsPanel.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.runtime.Composer
import com.galvidex.mobile.UiState

// Holds the captured arguments and hands them, together with the composer, to the panel body.
class ActionsPanelRestartLambda(
    val state: UiState,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: (Any?) -> Unit,
    val action5: (Any?) -> Unit,
    val action6: (Any?) -> Unit,
    val action7: (Any?) -> Unit,
    val action8: (Any?, Any?) -> Unit,
    val action9: (Any?) -> Unit,
    val action10: (Any?) -> Unit,
    val action11: (Any?) -> Unit,
    val action12: () -> Unit,
    val action13: (Any?) -> Unit,
    val action14: (Any?) -> Unit,
    val action15: (Any?) -> Unit,
    val action16: (Any?) -> Unit,
    val action17: () -> Unit,
    val action18: () -> Unit,
    val action19: () -> Unit,
    val action20: () -> Unit,
    val action21: () -> Unit,
    val action22: () -> Unit,
    val action23: () -> Unit,
    val action24: () -> Unit,
    val action25: () -> Unit,
    val action26: () -> Unit,
    val action27: () -> Unit,
    val action28: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and int are the only values not fixed at construction; the caller supplies them
     * on each call, and they go last, after every stored field.
     */
    override fun invoke(composer: Composer, int: Int) {
        // Arguments are passed by position in declaration order: state, action1 through action28,
        // changed through changed3, then composer and int. Many callbacks share a type, so
        // reordering the constructor or this list would still compile but call the wrong callback.
        restartActionsPanel(
            state,
            action1,
            action2,
            action3,
            action4,
            action5,
            action6,
            action7,
            action8,
            action9,
            action10,
            action11,
            action12,
            action13,
            action14,
            action15,
            action16,
            action17,
            action18,
            action19,
            action20,
            action21,
            action22,
            action23,
            action24,
            action25,
            action26,
            action27,
            action28,
            changed,
            changed1,
            changed2,
            changed3,
            composer,
            int
        )
    }
}
