/*
 * Marks a key as pressed while the finger is down, and clears it on release or cancellation.
 */
package com.galvidex.mobile.ui.keys

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.micKeyPress(pressed: MutableState<Boolean>) {
    pressed.value = true
    try {
        tryAwaitRelease()
    } finally {
        pressed.value = false
    }
}
