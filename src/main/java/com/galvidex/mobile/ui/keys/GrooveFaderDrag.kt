/*
 * Turns a drag along one axis into whole integer steps, clamps the value to 1..100 when asked, and
 * writes the result into localValue. Each non-zero change is reported to onDragDelta, together
 * with one haptic click and one scroll tick. pressDepth stays true for the life of a drag, and
 * dragAccum carries the sub-step remainder from one event to the next.
 */
package com.galvidex.mobile.ui.keys

import android.view.View

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.clock
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.scrollTick

internal suspend fun PointerInputScope.grooveFaderDrag(
    pressDepth: MutableState<Boolean>,
    dragAccum: MutableFloatState,
    axisX: Boolean,
    stepPx: Float,
    clamp1to100: Boolean,
    localValue: MutableIntState,
    onDragDelta: (Int) -> Unit,
    haptic: HapticFeedbackHelper,
    view: View,
    slotHaptic: SlotHaptic,
    sfx: KeySoundPlayer,
) {
    detectDragGestures(
        onDragStart = {
            pressDepth.value = true
            dragAccum.floatValue = 0f
        },
        onDragEnd = { pressDepth.value = false },
        onDragCancel = { pressDepth.value = false },
    ) { change, drag ->
        change.consume()
        dragAccum.floatValue += if (axisX) drag.x else drag.y
        var steps = 0
        // With stepPx 20 and 45 px accumulated, two steps are taken and 5 px kept; -25 px gives -1
        // step and keeps -5, so slow drags still add up.
        while (dragAccum.floatValue >= stepPx) {
            dragAccum.floatValue -= stepPx
            steps++
        }
        while (dragAccum.floatValue <= -stepPx) {
            dragAccum.floatValue += stepPx
            steps--
        }
        if (steps == 0) return@detectDragGestures
        if (clamp1to100) {
            // Steps are cut to what the clamp allows: at 99 with +3 steps the value becomes 100
            // and steps becomes 1; at 100 steps becomes 0 and nothing is reported.
            val next = (localValue.intValue + steps).coerceIn(1, 100)
            steps = next - localValue.intValue
            localValue.intValue = next
        } else {
            localValue.intValue += steps
        }
        if (steps == 0) return@detectDragGestures
        onDragDelta(steps)
        clock(haptic, view, slotHaptic)
        scrollTick(sfx)
    }
}
