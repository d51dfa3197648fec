/*
 * Draws the layout editor canvas: a full-size box whose gesture handler edits the layout, with one
 * positioned box per slot inside it. Slots are drawn in ascending zIndex order. Each slot is
 * placed from its frame rectangle plus the canvas origin, then rotated and scaled. The gesture
 * block reads the `latest*` State holders and writes the selection and library-visibility
 * MutableStates, and the drawing code reads that same selection to place a border.
 */
package com.galvidex.mobile.ui

import android.content.res.Resources
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.ui.theme.BrandFrame
import com.galvidex.mobile.ui.theme.slotRect

internal class LayoutEditorCanvasContent(
    private val latestCanvas: State<Rect>,
    private val latestSlots: State<List<LayoutSlot>>,
    private val pwPx: Float,
    private val phPx: Float,
    private val latestNudge: State<(ControlId, Float, Float, Float, Float) -> Unit>,
    private val latestShowLibrary: State<Boolean>,
    private val latestUseSpec: State<Boolean>,
    private val latestAdd: State<(LayoutSlot) -> Unit>,
    private val selectedState: MutableState<ControlId?>,
    private val showLibraryState: MutableState<Boolean>,
    private val slots: List<LayoutSlot>,
    private val frame: BrandFrame,
    private val originX: Float,
    private val originY: Float,
    private val useSpecVisual: Boolean,
    private val uiState: UiState,
    private val resources: Resources?,
) {
    @Composable
    fun Content() {
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // The key is the constant Unit, so this block is not restarted on
                    // recomposition. It gets State holders, not plain values, so that it reads
                    // current values when each gesture runs.
                    layoutEditorGestures(
                        latestCanvas = latestCanvas,
                        latestSlots = latestSlots,
                        latestShowLibrary = latestShowLibrary,
                        latestUseSpec = latestUseSpec,
                        latestAdd = latestAdd,
                        pwPx = pwPx,
                        phPx = phPx,
                        selected = selectedState,
                        latestNudge = latestNudge,
                        showLibrary = showLibraryState,
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Lower zIndex draws first, and sortedBy keeps list order between equal values.
            slots.sortedBy { it.zIndex }.forEach { slot ->
                val sel = selectedState.value == slot.controlId
                // Slot fields are mapped through the frame, and the canvas origin is added to the
                // position afterwards.
                val (pos, dim) = frame.slotRect(slot.l, slot.t, slot.w, slot.h)
                Box(
                    Modifier
                        // The selected slot is lifted above all others.
                        .zIndex(slot.zIndex + if (sel) 500f else 0f)
                        .offset(pos.x + originX.dp, pos.y + originY.dp)
                        .size(dim)
                        .graphicsLayer {
                            // These are draw-layer transforms, so the box's layout offset and size
                            // stay those from slotRect.
                            rotationZ = slot.rotationDeg; scaleX = slot.scale; scaleY = slot.scale
                        }
                        .then(if (sel) Modifier.border(2.dp, Color(0xFFFF6B35), RoundedCornerShape(8.dp)) else Modifier),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // In spec-visual mode the box stays empty but still shows the selection
                    // border.
                    if (!useSpecVisual) {
                        BrandSlotWidget(
                            slot = slot,
                            label = displayLabel(uiState, slot.controlId, resources!!),
                            interactive = false,
                        )
                    }
                }
            }
        }
    }
}
