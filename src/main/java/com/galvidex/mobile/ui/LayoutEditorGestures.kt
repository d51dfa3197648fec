/*
 * Turns pointer gestures on the layout editor canvas into slot selection, slot movement and
 * library picks. For each gesture, the first press is made canvas-relative, hit-tested against the
 * current slots and logged with a summary of enabled extra slots. A hit selects that slot, and
 * each drag frame's movement becomes a percentage of the canvas that is passed to the nudge
 * callback. The State parameters are read at each use, so the latest canvas, slots and callbacks
 * apply.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import kotlin.math.hypot

internal suspend fun PointerInputScope.layoutEditorGestures(
    latestCanvas: State<Rect>,
    latestSlots: State<List<LayoutSlot>>,
    latestShowLibrary: State<Boolean>,
    latestUseSpec: State<Boolean>,
    latestAdd: State<(LayoutSlot) -> Unit>,
    pwPx: Float,
    phPx: Float,
    selected: MutableState<ControlId?>,
    latestNudge: State<(ControlId, Float, Float, Float, Float) -> Unit>,
    showLibrary: MutableState<Boolean>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val canvas = latestCanvas.value
        // Canvas-relative position: a press at x=150 over a canvas whose left edge is at 50 gives
        // stageX=100.
        val stageX = down.position.x - canvas.left
        val stageY = down.position.y - canvas.top
        val slot = latestSlots.value.hitSlotAt(stageX, stageY, canvas.width, canvas.height)
        val extrasSummary = latestSlots.value
            .filter { it.controlId in ControlId.EXTRA_SLOTS && it.enabled }
            .joinToString(";") { s ->
                val cx = s.l + s.w / 2f
                val cy = s.t + s.h / 2f
                // Slot geometry is in percent, so the centre is scaled by pwPx and phPx; cx=50
                // with pwPx=400 gives rx=200, and d is the pixel distance from the press,
                // truncated in the log.
                val rx = cx / 100f * pwPx
                val ry = cy / 100f * phPx
                val d = hypot(stageX - rx, stageY - ry)
                "${s.controlId.name}@${s.l},${s.t},${s.w},${s.h},z=${s.zIndex},d=${d.toInt()}"
            }
        DebugAgentLog.log(
            "S3",
            "LayoutEditorScreen.pointerInput",
            "hit-test",
            mapOf(
                "stageX" to stageX,
                "stageY" to stageY,
                "hit" to (slot?.controlId?.name ?: "null"),
                "hitZ" to (slot?.zIndex ?: -1),
                "extras" to extrasSummary
            )
        )
        // A press that hits no slot keeps the current selection and starts no drag.
        if (slot == null) return@awaitEachGesture
        selected.value = slot.controlId
        var lastPos = down.position
        var dragFrames = 0
        var dragDist = 0f
        drag(down.id) { change: PointerInputChange ->
            // The canvas moved or resized mid-gesture: abandon the drag and never treat it as a tap
            if (latestCanvas.value != canvas) {
                dragDist = Float.POSITIVE_INFINITY
                change.consume()
                return@drag
            }
            // Deltas are measured from the previous frame, not from the press, so each nudge is
            // incremental.
            var dxPx = change.position.x - lastPos.x
            var dyPx = change.position.y - lastPos.y
            lastPos = change.position
            if (dxPx != 0f || dyPx != 0f) {
                dragFrames++
                dragDist += hypot(dxPx, dyPx)
                // Pixel movement as a share of the canvas: 20 px across a 400 px wide canvas gives
                // 5.
                val dxPct = dxPx / canvas.width * 100f
                val dyPct = dyPx / canvas.height * 100f
                latestNudge.value(slot.controlId, dxPct, dyPct, 1f, 0f)
                if (dragFrames == 1 || dragFrames % 8 == 0) {
                }
            }
            change.consume()
        }
        // A gesture that barely moved counts as a tap on the library entry
        if (latestShowLibrary.value && latestUseSpec.value && dragDist < 12f) {
            // The slot that was pressed is added, and then the library is closed.
            latestAdd.value(slot)
            showLibrary.value = false
        }
    }
}
