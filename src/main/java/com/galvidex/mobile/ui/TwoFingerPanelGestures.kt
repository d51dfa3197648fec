package com.galvidex.mobile.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import kotlin.math.abs

/**
 * Waits for a first down and then tracks one two-finger panel gesture.
 *
 * Once two or more pointers have been pressed together, a horizontal swipe of
 * at least [threshold] opens the status or the presets panel (which side opens
 * which is swapped by [invertHorizontal]) and an upward swipe of at least
 * [threshold] opens the edit panel.
 */
internal suspend fun AwaitPointerEventScope.awaitTwoFingerPanelGesture(
    invertHorizontal: Boolean,
    onOpenStatus: () -> Unit,
    onOpenPresets: () -> Unit,
    threshold: Float,
    onOpenEdit: () -> Unit
) {
    // Accepts the first down even if another handler already consumed it, so the gesture still
    // starts under consuming children.
    awaitFirstDown(requireUnconsumed = false)
    awaitTwoFingerPanelGesturesImpl(
        invertHorizontal = invertHorizontal,
        onOpenStatus = onOpenStatus,
        onOpenPresets = onOpenPresets,
        threshold = threshold,
        onOpenEdit = onOpenEdit
    )
}

/**
 * Implementation body of [awaitTwoFingerPanelGesture].
 *
 * Sums the movement of the average position of all pressed pointers while two
 * or more are down, consuming those events, until no pointer is pressed any
 * more; then dispatches on the dominant axis of the summed movement.
 */
internal suspend fun AwaitPointerEventScope.awaitTwoFingerPanelGesturesImpl(
    invertHorizontal: Boolean,
    onOpenStatus: () -> Unit,
    onOpenPresets: () -> Unit,
    threshold: Float,
    onOpenEdit: () -> Unit
) {
    // The first down counts as one pointer.
    var peakPointers = 1
    var sum = Offset.Zero
    var anyConsumed = false
    do {
        // The Final pass delivers events only after other handlers have seen them in the earlier
        // passes.
        val event = awaitPointerEvent(PointerEventPass.Final)
        val pressed = event.changes.filter { it.pressed }
        peakPointers = maxOf(peakPointers, pressed.size)
        if (pressed.size >= 2) {
            // Centroid movement is used, so two fingers moving from x 90 and 190 to 100 and 200
            // add 10 to sum.x.
            val avgX = pressed.map { it.position.x }.average().toFloat()
            val avgY = pressed.map { it.position.y }.average().toFloat()
            val prevAvgX = pressed.map { it.previousPosition.x }.average().toFloat()
            val prevAvgY = pressed.map { it.previousPosition.y }.average().toFloat()
            sum += Offset(avgX - prevAvgX, avgY - prevAvgY)
            // Consuming every change keeps other handlers from also reacting to a two-finger drag.
            event.changes.forEach { it.consume() }
            anyConsumed = true
        }
    } while (event.changes.any { it.pressed && !it.changedToUp() } && pressed.isNotEmpty())

    if (anyConsumed && peakPointers >= 2) {
        val adx = abs(sum.x)
        val ady = abs(sum.y)
        when {
            // A tie between the axes counts as horizontal. For example, sum (-120, 40) with
            // threshold 100 opens presets, or status when inverted.
            adx >= ady && sum.x <= -threshold ->
                if (invertHorizontal) onOpenStatus() else onOpenPresets()
            adx >= ady && sum.x >= threshold ->
                if (invertHorizontal) onOpenPresets() else onOpenStatus()
            // Y grows downward, so only an upward swipe opens edit; downward swipes do nothing.
            ady > adx && sum.y <= -threshold -> onOpenEdit()
            else -> Unit
        }
    }
}
