/*
 * Renders a brand-styled control pad as a composable and places one BrandSlotWidget per enabled
 * slot, wiring every slot to the same input callbacks. The constructor captures the UI state, the
 * pad origin, the frame geometry, the skin colours and the callbacks, and invoke reads them on
 * each composition. Layout name picks one of two paths. The DualSense path clips the pad to a
 * shape, draws a body and nests the slots inside the pad box. Every other layout gets a gradient
 * backdrop, and its slots go in a separate full-size overlay shifted by the pad origin.
 */
package com.galvidex.mobile.ui

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.WidgetKind
import com.galvidex.mobile.ui.theme.BrandFrame
import com.galvidex.mobile.ui.theme.SkinTokens
import com.galvidex.mobile.ui.theme.slotRect

/**
 * The class implements a composable function type, so an instance can be passed anywhere a
 * composable lambda is expected. Calling it renders the pad.
 */
internal class BrandPadContent(
    private val state: UiState,
    private val originX: Dp,
    private val originY: Dp,
    private val frame: BrandFrame,
    private val skin: SkinTokens,
    private val density: Float,
    private val resources: Resources?,
    private val context: Context,
    private val interactive: Boolean,
    private val onButtonDown: (ControlId) -> Unit,
    private val onButtonUp: (ControlId) -> Unit,
    private val onKnobDelta: (ControlId, Int) -> Unit,
    private val onKnobClick: (ControlId) -> Unit,
    private val onStick: (ControlId, Float, Float) -> Unit,
    private val onMicStart: () -> Unit,
    private val onMicStop: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only this exact layout name selects the DualSense path. Any other name, including a
        // similar one, gets the gradient backdrop.
        val isDualSense = state.layout.name == "layout-DUALSENSE"
        // CROSS_SKIP slots are dropped even when enabled, so neither path renders them.
        val slots = state.layout.enabledSlots().filter { it.widgetKind != WidgetKind.CROSS_SKIP }

        Box(
            modifier = Modifier
                .offset(originX, originY)
                .size(frame.size)
                .then(
                    if (isDualSense) {
                        // This path only clips and has no skin gradient. Its look comes from
                        // DualSenseBody, drawn inside the box.
                        Modifier.clip(DualSenseShape)
                    } else {
                        Modifier
                            .background(Brush.verticalGradient(listOf(skin.bgTop, skin.bgBottom)))
                            .drawBehind {
                                // Draws a highlight over the skin gradient, light at the top,
                                // clear in the middle and dark at the bottom. The corner radius is
                                // in pixels: scale 1 at density 2.75 gives 1 × 26 × 2.75 = 71.5
                                // px.
                                drawRoundRect(
                                    brush = Brush.verticalGradient(
                                        colors = listOf(
                                            Color.White.copy(alpha = 0.7f),
                                            Color.Transparent,
                                            Color.Black.copy(alpha = 0.16f)
                                        )
                                    ),
                                    cornerRadius = CornerRadius(frame.scale * 26f * density)
                                )
                            }
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            if (isDualSense) {
                // The body is composed before the slots, so every slot draws on top of it.
                DualSenseBody(Modifier.fillMaxSize())
                // sortedBy is stable, so slots with equal zIndex keep their enabledSlots order.
                // The zIndex modifier below also orders them among siblings.
                slots.sortedBy { it.zIndex }.forEach { slot ->
                    val (pos, size) = frame.slotRect(slot.l, slot.t, slot.w, slot.h)
                    // The slot box sits inside the pad box, so its offset is the slot rectangle's
                    // position relative to the pad, with no origin added.
                    val modifier = Modifier
                        .offset(pos.x, pos.y)
                        .size(size)
                        .zIndex(slot.zIndex.toFloat())

                    androidx.compose.foundation.layout.Box(
                        modifier = modifier.graphicsLayer {
                            rotationZ = slot.rotationDeg
                            scaleX = slot.scale
                            scaleY = slot.scale
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        BrandSlotWidget(
                            slot = slot,
                            label = displayLabel(state, slot.controlId, resources!!),
                            symbolId = displaySymbolId(state, slot.controlId, context),
                            showIcon = state.showKeyIcons,
                            showLabel = state.showKeyLabels,
                            held = state.heldModifier == slot.controlId || (
                                slot.widgetKind == WidgetKind.MIC_KEY && state.speechListening
                                ),
                            interactive = interactive,
                            onButtonDown = onButtonDown,
                            onButtonUp = onButtonUp,
                            onKnobDelta = onKnobDelta,
                            onKnobClick = onKnobClick,
                            onStick = onStick,
                            onMicStart = onMicStart,
                            onMicStop = onMicStop,
                            crossLabels = crossLabelsFor(state, slot.controlId, resources)
                        )
                    }
                }
            }
        }
        // On this path the pad box has no children. The slots go in a sibling overlay that fills
        // the parent.
        if (!isDualSense) {
            // Slots sit in a full-size overlay next to the pad, shifted by the pad origin.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Slots are sorted by zIndex the same way as on the DualSense path.
                slots.sortedBy { it.zIndex }.forEach { slot ->
                    val (pos, size) = frame.slotRect(slot.l, slot.t, slot.w, slot.h)
                    // Because the overlay starts at the parent's corner, the pad origin is added.
                    // For example, slot position (10 dp, 20 dp) with origin (16 dp, 40 dp) gives
                    // offset (26 dp, 60 dp).
                    val modifier = Modifier
                        .offset(pos.x + originX, originY + pos.y)
                        .size(size)
                        .zIndex(slot.zIndex.toFloat())

                    androidx.compose.foundation.layout.Box(
                        modifier = modifier.graphicsLayer {
                            rotationZ = slot.rotationDeg
                            scaleX = slot.scale
                            scaleY = slot.scale
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Built exactly as on the DualSense path, so changes to slot arguments
                        // must be made in both places.
                        BrandSlotWidget(
                            slot = slot,
                            label = displayLabel(state, slot.controlId, resources!!),
                            symbolId = displaySymbolId(state, slot.controlId, context),
                            showIcon = state.showKeyIcons,
                            showLabel = state.showKeyLabels,
                            held = state.heldModifier == slot.controlId || (
                                slot.widgetKind == WidgetKind.MIC_KEY && state.speechListening
                                ),
                            interactive = interactive,
                            onButtonDown = onButtonDown,
                            onButtonUp = onButtonUp,
                            onKnobDelta = onKnobDelta,
                            onKnobClick = onKnobClick,
                            onStick = onStick,
                            onMicStart = onMicStart,
                            onMicStop = onMicStop,
                            crossLabels = crossLabelsFor(state, slot.controlId, resources)
                        )
                    }
                }
            }
        }
    }
}
