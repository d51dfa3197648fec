package com.galvidex.mobile.ui.onboarding

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Drains every event and consumes every pointer change, so input stops at
 * the element that runs this.
 */
internal suspend fun AwaitPointerEventScope.consumeAllPointers() {
    // Never returns normally; it ends only when the enclosing coroutine is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
