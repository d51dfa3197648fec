/*
 * Builds a shortcut picker from a header row, a pad preview that takes no input, and an overlay of
 * tappable letter badges placed over that preview. The badge list is built from the layout's
 * enabled slots: they are filtered, sorted by z-order and expanded into badges, and a cross well
 * becomes four arm badges. Badge rectangles are mapped through a brand frame computed from the
 * preview box's measured size, so the badges and the frame share one coordinate space. Taps leave
 * through onSelect, while the incoming highlight only changes a badge's colors and stacking.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.WidgetKind
import com.galvidex.mobile.preset.crossArmControlIds
import com.galvidex.mobile.ui.theme.BrandFrameSpec
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.slotRect
import com.galvidex.mobile.ui.theme.AccentBlue
import com.galvidex.mobile.ui.theme.SurfaceElevated
import com.galvidex.mobile.ui.theme.TextMuted

/**
 * Title, muted hint and a compact pad map with a letter badge per control; tapping a badge selects it.
 * Uses [SpecHtmlPad] for skins with a spec stage (except the DualSense layout), otherwise [BrandPad].
 */
@Composable
fun ShortcutKeyMap(
    state: UiState,
    highlight: ControlId?,
    onSelect: (ControlId) -> Unit,
    modifier: Modifier = Modifier,
) {
    val skin = LocalSkin.current
    // The DualSense exception compares the layout's name string, so only a layout named exactly
    // layout-DUALSENSE falls back to BrandPad on a skin with a spec stage.
    val useSpecPad = skin.skin.hasSpecStage() && state.layout.name != "layout-DUALSENSE"
    // Keyed on state.layout, so the badge list is rebuilt only when the layout object changes.
    // CROSS_SKIP slots and slots whose width or height is 0.5 or less get no badge. sortedBy is
    // stable, so slots with equal zIndex keep their enabledSlots order and are composed in that
    // order.
    val enabled = remember(state.layout) {
        state.layout.enabledSlots()
            .filter { it.widgetKind != WidgetKind.CROSS_SKIP && it.w > 0.5f && it.h > 0.5f }
            .sortedBy { it.zIndex }
            .flatMap { slot -> slot.shortcutMapBadges() }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(SurfaceElevated)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.shortcut_key_map_title),
                color = AccentBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The hint is cut to one ellipsized line so it cannot push the title row taller than
            // the fixed-height preview allows for.
            Text(
                text = stringResource(R.string.shortcut_key_map_hint),
                color = TextMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 8.dp),
            )
        }

        // The pad and the badge overlay are children of this one Box, and the overlay comes
        // second, so it is drawn on top of the pad.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // With interactive = false on the spec pad and no-op callbacks on BrandPad, a tap on
            // the preview selects a control only when it lands on a badge's clickable area.
            if (useSpecPad) {
                SpecHtmlPad(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                    interactive = false,
                )
            } else {
                // Preview only: pad input is ignored
                BrandPad(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                    onButtonDown = {},
                    onButtonUp = {},
                    onKnobDelta = { _, _ -> },
                    onKnobClick = {},
                )
            }

            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The frame is recomputed only when the measured box size changes. It uses the
                // same BrandFrameSpec.aspect for both pad kinds.
                val frame = remember(maxWidth, maxHeight) {
                    com.galvidex.mobile.ui.theme.computeBrandFrame(
                        maxWidth,
                        maxHeight,
                        BrandFrameSpec.aspect,
                    )
                }
                // This inner box sits at the frame's offset and size, so each badge offset from
                // slotRect is relative to the frame and not to the outer box.
                Box(
                    modifier = Modifier
                        .offset(frame.offsetX, frame.offsetY)
                        .size(frame.size),
                    contentAlignment = Alignment.TopStart,
                ) {
                    for (badge in enabled) {
                        val isHighlight = highlight == badge.controlId
                        // slotRect turns the badge's l, t, w and h into an offset and size inside
                        // the frame.
                        val (off, sz) = frame.slotRect(badge.l, badge.t, badge.w, badge.h)
                        // A highlighted badge gets 200 added to its zIndex. That places it above
                        // an overlapping badge unless the other badge's own zIndex is 200 or more
                        // higher. The clickable covers the whole slot rectangle, not just the
                        // small label.
                        Box(
                            modifier = Modifier
                                .zIndex(badge.zIndex + if (isHighlight) 200f else 0f)
                                .offset(off.x, off.y)
                                .size(sz)
                                .clickable { onSelect(badge.controlId) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label is centered in the slot and keeps its own padded pill
                            // size, so a slot larger than the label has open clickable space
                            // around it.
                            Text(
                                text = badge.controlId.letterCode(),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(
                                        if (isHighlight) AccentBlue else Color(0xE6121216),
                                    )
                                    .border(
                                        1.dp,
                                        if (isHighlight) Color.White else AccentBlue,
                                        RoundedCornerShape(4.dp),
                                    )
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun LayoutSlot.shortcutMapBadges(): List<ShortcutMapBadge> {
    // A slot that is not a cross well becomes exactly one badge with the slot's own geometry and
    // zIndex.
    if (widgetKind != WidgetKind.CROSS_WELL) {
        return listOf(
            ShortcutMapBadge(
                controlId = controlId,
                l = l,
                t = t,
                w = w,
                h = h,
                zIndex = zIndex,
            ),
        )
    }
    // zip stops at the shorter list, so only the first four arm ids get badges. Arms are matched
    // to rects in top, bottom, left, right order.
    val arms = crossArmControlIds(controlId)
    // Top, bottom, left and right arm rects as fractions (l, t, w, h) of the slot
    val metrics = listOf(
        floatArrayOf(0.3f, 0.02f, 0.4f, 0.34f),
        floatArrayOf(0.3f, 0.64f, 0.4f, 0.34f),
        floatArrayOf(0.02f, 0.3f, 0.34f, 0.4f),
        floatArrayOf(0.64f, 0.3f, 0.34f, 0.4f),
    )
    // Each fraction is scaled by the slot size and offset by the slot origin. For a slot with
    // l=10, t=20, w=100, h=50, the top arm is l=40, t=21, w=40, h=17 and the right arm is l=74,
    // t=35, w=34, h=20.
    return arms.zip(metrics).map { (armId, m) ->
        ShortcutMapBadge(
            controlId = armId,
            l = l + w * m[0],
            t = t + h * m[1],
            w = w * m[2],
            h = h * m[3],
            zIndex = zIndex,
        )
    }
}
