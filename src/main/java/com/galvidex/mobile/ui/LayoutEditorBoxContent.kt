/*
 * Lays out the layout editor inside a constraint box. It subtracts the safe insets, fits a brand
 * frame into what remains, and hands pixel bounds plus the shared editor states to the canvas.
 * invoke reads maxWidth and maxHeight, so it must run inside a BoxWithConstraints content lambda.
 * The frame scale leaves in two ways: it is written into editorBrandScale for the caller, and it
 * is provided through LocalBrandScale to the canvas subtree.
 */
package com.galvidex.mobile.ui

import android.content.res.Resources
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.ui.insets.rememberPadSafeInsets
import com.galvidex.mobile.ui.theme.BrandFrameSpec
import com.galvidex.mobile.ui.theme.LocalBrandScale
import com.galvidex.mobile.ui.theme.computeBrandFrame

private class LayoutEditorBoxContent(
    private val useSpecVisual: Boolean,
    private val state: UiState,
    private val editorBrandScale: MutableFloatState,
    private val latestSlots: State<List<LayoutSlot>>,
    private val latestNudge: State<(ControlId, Float, Float, Float, Float) -> Unit>,
    private val latestShowLibrary: State<Boolean>,
    private val latestUseSpec: State<Boolean>,
    private val latestAdd: State<(LayoutSlot) -> Unit>,
    private val selected: MutableState<ControlId?>,
    private val showLibrary: MutableState<Boolean>,
    private val slots: List<LayoutSlot>,
    private val res: Resources,
) {
    @Composable
    operator fun invoke(box: BoxWithConstraintsScope) {
        val insets = rememberPadSafeInsets()
        // Coercing to 1.dp keeps the size positive even when the insets exceed the box. Example: a
        // 400dp width with 24dp insets on each side gives 352dp.
        val innerWDp = (box.maxWidth - insets.left - insets.right).coerceAtLeast(1.dp)
        val innerHDp = (box.maxHeight - insets.top - insets.bottom).coerceAtLeast(1.dp)
        val innerWDpF = innerWDp.value
        val innerHDpF = innerHDp.value
        // Keyed on the plain float sizes, so the frame is recomputed only when the inner area
        // changes.
        val frame = remember(innerWDpF, innerHDpF) {
            computeBrandFrame(innerWDp, innerHDp, BrandFrameSpec.aspect)
        }
        val brandWDp = frame.size.width
        val brandHDp = frame.size.height
        // Frame offsets are relative to the inset area, so the insets are added back to get box
        // coordinates.
        val brandOffXDp = insets.left + frame.offsetX
        val brandOffYDp = insets.top + frame.offsetY
        // Written during every composition of this content, so holders of editorBrandScale always
        // see the current frame's scale.
        editorBrandScale.floatValue = frame.scale

        val density = LocalDensity.current
        val canvasW = with(density) { brandWDp.toPx() }
        val canvasH = with(density) { brandHDp.toPx() }
        val brandOffXPx = with(density) { brandOffXDp.toPx() }
        val brandOffYPx = with(density) { brandOffYDp.toPx() }
        // Keeps one State instance whose value is replaced on each recomposition. The canvas
        // therefore reads the latest pixel bounds without being handed a new object.
        val stableBounds = rememberUpdatedState(
            Rect(brandOffXPx, brandOffYPx, brandOffXPx + canvasW, brandOffYPx + canvasH),
        )

        // Emitted before the canvas, so within the Box it draws underneath it. It stays
        // non-interactive so that touches reach the editor.
        if (useSpecVisual) {
            SpecHtmlPad(
                state = state,
                modifier = Modifier.fillMaxSize(),
                interactive = false,
            )
        }
        // The canvas subtree reads the frame scale through LocalBrandScale instead of taking it as
        // a parameter.
        CompositionLocalProvider(LocalBrandScale provides frame.scale) {
            LayoutEditorCanvasContent(
                latestCanvas = stableBounds,
                latestSlots = latestSlots,
                pwPx = canvasW,
                phPx = canvasH,
                latestNudge = latestNudge,
                latestShowLibrary = latestShowLibrary,
                latestUseSpec = latestUseSpec,
                latestAdd = latestAdd,
                selectedState = selected,
                showLibraryState = showLibrary,
                slots = slots,
                frame = frame,
                originX = brandOffXDp.value,
                originY = brandOffYDp.value,
                useSpecVisual = useSpecVisual,
                uiState = state,
                resources = res,
            ).Content()
        }
    }
}
