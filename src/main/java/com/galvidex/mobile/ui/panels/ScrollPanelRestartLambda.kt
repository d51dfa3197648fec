/*
 * Packages a UiState, a ScrollState, sixteen callbacks and three Int values so that the scroll
 * panel body can be run again with the same inputs. Implementing Function2<Composer, Int, Unit>
 * lets an instance stand in for a (Composer, Int) -> Unit lambda whose only job is to forward
 * everything to restartScrollPanel.
 */
package com.galvidex.mobile.ui.panels

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import com.galvidex.mobile.UiState

// Holds the captured arguments and hands them, together with the composer, to the panel body.
class ScrollPanelRestartLambda(
    val state: UiState,
    val scrollState: ScrollState,
    val action2: (Any?) -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val action6: () -> Unit,
    val action7: () -> Unit,
    val action8: (Any?) -> Unit,
    val action9: (Any?) -> Unit,
    val action10: () -> Unit,
    val action11: (Any?) -> Unit,
    val action12: (Any?) -> Unit,
    val action13: (Any?) -> Unit,
    val action14: () -> Unit,
    val action15: () -> Unit,
    val action16: () -> Unit,
    val action17: (Any?) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and int arrive with each call; all other values were fixed when the instance
     * was built, so repeated calls reuse the same state and callbacks.
     */
    override fun invoke(composer: Composer, int: Int) {
        // Arguments are passed by position: state, scrollState, action2 through action17, changed
        // through changed2, then composer and int. Several callbacks share a type, so a wrong
        // order would compile yet call the wrong callback.
        restartScrollPanel(
            state,
            scrollState,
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
            changed,
            changed1,
            changed2,
            composer,
            int
        )
    }
}
