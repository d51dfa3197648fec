/*
 * Runs a full-screen layout editor in which keys can be selected, moved, scaled, rotated,
 * restacked, retuned, given a haptic level or symbol, deleted, and added from a sample strip.
 * LayoutEditorScreen draws the enabled slots of state.layout onto a stage and turns taps and
 * transform gestures there into selection changes or onNudge calls. Its toolbar tools act on the
 * selected slot. Each layout edit leaves through a callback, so the stage only redraws differently
 * once state returns a new layout, and a launched effect drops the selection when its slot stops
 * being enabled. The selection ties it together: the tap handler writes it, while the transform
 * handler, the border and the toolbar read it; the private composables below supply the chips,
 * icons, dividers, hint card and sample strip.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.preset.isGrooveFaderLike
import com.galvidex.mobile.preset.isRotaryLike
import com.galvidex.mobile.ui.insets.chromeSafePadding
import com.galvidex.mobile.ui.keys.KeyCatalog
import com.galvidex.mobile.ui.symbols.SymbolLibrary
import com.galvidex.mobile.ui.symbols.SymbolPickerDialog
import com.galvidex.mobile.ui.theme.GamepadLayouts
import com.galvidex.mobile.ui.theme.LocalBrandScale
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.SkinLayouts

/**
 * Editor for the current phone layout. Slot positions and sizes are percentages of the stage, so l
 * = 25 puts a key's left edge a quarter of the way across at any screen size. All edits go out
 * through the callbacks, and only selection, library visibility, zoom and picker target live here.
 */
@Composable
fun LayoutEditorScreen(
    state: UiState,
    onDiscard: () -> Unit,
    onCommit: () -> Unit,
    onNudge: (ControlId, Float, Float, Float, Float) -> Unit,
    onNudgeLayer: (ControlId, Int) -> Unit = { _, _ -> },
    onUpdateKnobTravel: (ControlId, KnobTravel?, Float?) -> Unit = { _, _, _ -> },
    onUpdateSlotHaptic: (ControlId, SlotHaptic) -> Unit = { _, _ -> },
    onUpdateSlotSymbol: (ControlId, String?) -> Unit = { _, _ -> },
    onRemoveSlot: (ControlId) -> Unit,
    onAddKey: (LayoutSlot) -> Unit,
    onResetFactory: () -> Unit,
) {
    // Control id of the key being edited, or null; it decides the accent border, the toolbar
    // contents and whether a transform gesture nudges a key or zooms the stage.
    var selected by remember { mutableStateOf<ControlId?>(null) }
    var libraryOpen by remember { mutableStateOf(false) }
    // Stage zoom factor, starting at 1 and multiplied by each pinch made with nothing selected; it
    // reaches slot widgets through LocalBrandScale and never changes stored slot geometry.
    var scale by remember { mutableFloatStateOf(1f) }
    // Control whose symbol picker is open; a non-null value makes the dialog below compose.
    var pickerTarget by remember { mutableStateOf<ControlId?>(null) }
    // Skin tokens supply only the background gradient colours in this screen.
    val tokens = LocalSkin.current
    val resources = LocalContext.current.resources
    val context = LocalContext.current
    // Gamepad mode is detected solely by the layout's name matching this literal; it swaps the
    // base layout and turns off the stage hint.
    val gamepad = state.layout.name == "layout-DUALSENSE"
    // Layout the key library samples come from: the built-in gamepad layout in gamepad mode,
    // otherwise the external skin's default layout when it has one, otherwise the layout for the
    // built-in skin. The branches are checked in that order, so gamepad mode wins even with an
    // external skin loaded.
    val baseLayout: PhoneLayout = remember(state.externalSkin, state.skin, gamepad) {
        when {
            gamepad -> GamepadLayouts.dualSense()
            state.externalSkin?.defaultLayout != null -> state.externalSkin!!.defaultLayout!!
            else -> SkinLayouts.of(state.skin)
        }
    }
    // Recomputed only when the skin, gamepad mode or base layout changes, so the library strip
    // keeps the same sample list across recompositions.
    val samples = remember(state.skin, gamepad, baseLayout) {
        KeyCatalog.skinSamples(state.skin, gamepad, baseLayout)
    }
    // Looked up among all slots, not only enabled ones, so the toolbar reads the slot's current
    // values straight from state.
    val selectedSlot = state.layout.slots.firstOrNull { it.controlId == selected }
    val enabledSlots = state.layout.enabledSlots()
    // Keyed on the enabled-slot list, so whenever it changes, for example after onRemoveSlot, the
    // selection is dropped if its control is no longer enabled; that empties the toolbar and stops
    // gestures nudging a key that is no longer drawn.
    LaunchedEffect(enabledSlots) {
        if (selected != null && enabledSlots.none { it.controlId == selected }) selected = null
    }
    // True only outside gamepad mode and when an external skin is loaded or the built-in skin has
    // a spec stage. Example: a built-in skin without a spec stage and no external skin gives
    // false; the same skin with an external skin loaded gives true. It gates both the hint card
    // and adding keys by tapping the stage.
    val showStageHint = !(state.externalSkin == null && !tokens.skin.hasSpecStage() || gamepad)

    // Fixed chip palette for the bars below, separate from the skin tokens that paint the
    // background.
    val chipBg = Color(0xF2222226)
    val chipBorder = Color.White.copy(alpha = 0.16f)
    val chipFg = Color(0xFFF2F2F7)
    val accent = Color(0xFFFF6B35)

    // Only slots whose id, or cloned-from id, is the control of an icon title get the symbol picker.
    val skinIconIds = state.externalSkin?.icons?.values ?: emptyList()

    // The dialog composes only while the target still resolves to an enabled slot; if that slot
    // was removed or disabled, nothing is shown.
    pickerTarget?.let { ct ->
        val s = state.layout.slots.firstOrNull { it.controlId == ct && it.enabled } ?: return@let
        // Since this remember sits inside the conditional branch, the catalog is built again each
        // time the dialog enters composition and forgotten when it leaves.
        val catGlyphs = remember(context) {
            SymbolLibrary.catalog(context)
        }
        // Selecting and clearing both go through onUpdateSlotSymbol and then close the dialog;
        // clearing sends null to drop the per-slot override, while dismissing sends nothing.
        SymbolPickerDialog(
            catalog = catGlyphs,
            selectedId = s.skinSymbolId,
            onDismiss = { pickerTarget = null },
            onSelect = { id ->
                onUpdateSlotSymbol(ct, id)
                pickerTarget = null
            },
            onClearOverride = {
                onUpdateSlotSymbol(ct, null)
                pickerTarget = null
            },
        )
    }

    // Gesture handlers on the stage outlive single compositions, so they read the latest values.
    val currentSlots by rememberUpdatedState(enabledSlots)
    val currentNudge by rememberUpdatedState(onNudge)
    rememberUpdatedState(selected)
    val currentLibraryOpen by rememberUpdatedState(libraryOpen)
    val currentStageHint by rememberUpdatedState(showStageHint)
    val currentAddKey by rememberUpdatedState(onAddKey)

    // Root box paints the skin gradient; the stage, top bar and bottom toolbar are stacked inside
    // it, with later children drawn over earlier ones.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(tokens.bgTop, tokens.bgBottom))),
    ) {
        // BoxWithConstraints gives the stage size in dp for placing frames, while the gesture
        // handlers use the pointer area's pixel size; both fill the same box, so one percentage
        // maps to the same point in each.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val stageWidth = maxWidth
            val stageHeight = maxHeight
            // Editing stage: a tap picks a key (or adds it while the stage library is open),
            // drag, pinch and twist nudge the selected key; pinching with nothing selected zooms.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // The hit test uses each slot's unrotated l, t, w, h rectangle, measured
                        // against the pointer area's size at tap time.
                        detectTapGestures { pos ->
                            val width = size.width.toFloat()
                            val height = size.height.toFloat()
                            // The last match wins because later slots are drawn on top. Example:
                            // on a 400 px wide stage, a slot with l = 25 and w = 10 covers
                            // 100..140 px.
                            val hit = currentSlots.lastOrNull { slot ->
                                val left = slot.l / 100f * width
                                val top = slot.t / 100f * height
                                pos.x in left..(left + slot.w / 100f * width) &&
                                    pos.y in top..(top + slot.h / 100f * height)
                            }
                            // With the library open and the stage hint active, tapping a key
                            // passes that slot to onAddKey and closes the library instead of
                            // selecting it; a tap on empty stage still falls through to the else
                            // branch.
                            if (hit != null && currentLibraryOpen && currentStageHint) {
                                currentAddKey(hit)
                                libraryOpen = false
                            } else {
                                // A tap that hits nothing stores null, so tapping empty stage
                                // deselects.
                                selected = hit?.controlId
                            }
                        }
                    }
                    .pointerInput(Unit) {
                        // Pan is converted from pixels to stage percent before nudging, while zoom
                        // goes through as a multiplicative factor and rotation in degrees as the
                        // detector reports them. Example: a 40 px drag on a 400 px wide stage
                        // nudges x by 10.
                        detectTransformGestures { _, pan, zoom, rotation ->
                            val id = selected
                            if (id != null) {
                                currentNudge(
                                    id,
                                    pan.x / size.width * 100f,
                                    pan.y / size.height * 100f,
                                    zoom,
                                    rotation,
                                )
                            } else {
                                // With no selection the pinch zooms the whole stage; factors
                                // compound, so two pinches of 1.1 leave a scale of 1.21.
                                scale *= zoom
                            }
                        }
                    },
            ) {
                // Zoom reaches slot widgets only through this composition local; the frames below
                // are still placed and sized from the unscaled percentages.
                CompositionLocalProvider(LocalBrandScale provides scale) {
                    // Drawn in list order, so later slots paint over earlier ones; this is why the
                    // tap test takes the last match.
                    enabledSlots.forEach { slot ->
                        val label = displayLabel(state, slot.controlId, resources)
                        // Percentages become dp offsets and sizes here. Example: on a 360 dp wide
                        // stage, l = 25 and w = 10 give a 90 dp offset and a 36 dp width.
                        val frame = Modifier
                            .offset(x = stageWidth * (slot.l / 100f), y = stageHeight * (slot.t / 100f))
                            .size(stageWidth * (slot.w / 100f), stageHeight * (slot.h / 100f))
                        // Only the selected key gets the accent border; other frames keep the bare
                        // placement modifier.
                        Box(
                            if (slot.controlId == selected) {
                                frame.border(1.dp, accent, RoundedCornerShape(8.dp))
                            } else {
                                frame
                            },
                        ) {
                            // Passed with interactive = false; taps and transforms on the stage
                            // are handled by the pointerInput handlers above.
                            BrandSlotWidget(
                                slot = slot,
                                label = label,
                                interactive = false,
                            )
                        }
                    }
                }
            }
        }

        // Top bar: Back calls onDiscard, Reset calls onResetFactory and Save calls onCommit,
        // padded clear of system chrome at the top only.
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .chromeSafePadding(includeTop = true, includeBottom = false, extra = 2.dp)
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EditorChip(stringResource(R.string.action_back), accent, chipBg, onDiscard)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                EditorChip(stringResource(R.string.layout_reset), chipFg, chipBg, onResetFactory)
                // Save switches to the accent colour while state.layoutDirty is true, marking
                // unsaved edits.
                EditorChip(
                    stringResource(R.string.action_save),
                    if (state.layoutDirty) accent else chipFg,
                    chipBg,
                    onCommit,
                )
            }
        }

        // Bottom area stacks the optional key library above the toolbar, padded clear of system
        // chrome at the bottom only.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .chromeSafePadding(includeTop = false, includeBottom = true, extra = 2.dp)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The library panel composes only while libraryOpen is true; picking a sample or
            // pressing close both shut it.
            if (libraryOpen) {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Shown under the same condition the tap handler uses to decide whether
                    // tapping a stage key adds it.
                    if (showStageHint) {
                        SpecStageLibraryHint(onDismiss = { libraryOpen = false })
                    }
                    // A sample goes whole to onAddKey, then the panel closes.
                    KeyLibraryBar(
                        samples = samples,
                        scale = scale,
                        state = state,
                        onSelect = { sample ->
                            onAddKey(sample)
                            libraryOpen = false
                        },
                        onClose = { libraryOpen = false },
                    )
                }
            }

            // selected is a delegated property, which Kotlin cannot smart-cast; the local copy can
            // be null-checked once and used inside the lambdas below.
            val slot = selectedSlot
            val selectedId = selected
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(chipBg)
                    .border(1.dp, chipBorder, RoundedCornerShape(16.dp))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Editing tools share a weighted, horizontally scrolling row, so they cannot push
                // the delete button off the bar.
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Toggles the library; its label flips between adding a key and hiding the
                    // library.
                    EditorChip(
                        stringResource(
                            if (libraryOpen) R.string.layout_hide_library else R.string.layout_add_key,
                        ),
                        Color.White,
                        accent,
                        { libraryOpen = !libraryOpen },
                    )
                    // Shows the selected control's letter code, or a gesture hint when nothing is
                    // selected.
                    Text(
                        selectedId?.letterCode() ?: stringResource(R.string.layout_gesture_hint),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = if (selectedId != null) accent else chipFg.copy(alpha = 0.75f),
                        fontSize = 10.sp,
                        fontWeight = if (selectedId != null) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                    )

                    if (slot != null) {
                        val cid = slot.controlId
                        // Clones are matched by the control they were cloned from, so a copy of an
                        // icon key also gets the picker.
                        val iconKey = slot.cloneOf ?: cid
                        if (iconKey in skinIconIds) {
                            // Opening the picker only stores the target; the dialog near the top
                            // composes on the next pass.
                            ToolIcon(
                                label = "◇",
                                color = chipFg,
                                description = stringResource(R.string.shortcut_symbol_picker),
                                onClick = { pickerTarget = cid },
                            )
                        }
                        ToolDivider()
                        // Scale steps go through onNudge with zero pan and zero rotation. The
                        // factors are not inverses: 0.92 then 1.08 leaves 0.9936 of the size.
                        ToolIcon(
                            label = "−",
                            color = chipFg,
                            description = stringResource(R.string.layout_scale_down),
                            onClick = { onNudge(cid, 0f, 0f, 0.92f, 0f) },
                        )
                        ToolIcon(
                            label = "+",
                            color = chipFg,
                            description = stringResource(R.string.layout_scale_up),
                            onClick = { onNudge(cid, 0f, 0f, 1.08f, 0f) },
                        )
                        ToolDivider()
                        // Rotation steps of 15 degrees each way, sent with a neutral zoom of 1.
                        ToolIcon(
                            label = "↺",
                            color = chipFg,
                            description = stringResource(R.string.layout_rotate_ccw),
                            onClick = { onNudge(cid, 0f, 0f, 1f, -15f) },
                        )
                        ToolIcon(
                            label = "↻",
                            color = chipFg,
                            description = stringResource(R.string.layout_rotate_cw),
                            onClick = { onNudge(cid, 0f, 0f, 1f, 15f) },
                        )
                        ToolDivider()
                        // Moves the key one layer up or down through onNudgeLayer with a step of
                        // +1 or -1.
                        ToolIcon(
                            label = "⬆",
                            color = accent,
                            description = stringResource(R.string.layout_layer_up),
                            onClick = { onNudgeLayer(cid, 1) },
                        )
                        ToolIcon(
                            label = "⬇",
                            color = chipFg,
                            description = stringResource(R.string.layout_layer_down),
                            onClick = { onNudgeLayer(cid, -1) },
                        )

                        // Knob tools appear only for rotary-like slots. Any travel other than
                        // LIMITED_0_100 is highlighted as continuous.
                        if (slot.isRotaryLike()) {
                            // Stored degrees per tick are clamped to 2..30 both for display and as
                            // the base for each step.
                            val tickDeg = slot.knobDegreesPerTick.coerceIn(2f, 30f)
                            val isCont = slot.knobTravel != KnobTravel.LIMITED_0_100
                            val canTune = !slot.isGrooveFaderLike()
                            ToolDivider()
                            // Each travel chip sends a travel with null degrees; the degree
                            // buttons below send null travel with new degrees.
                            ToolChip(
                                stringResource(R.string.layout_knob_continuous),
                                if (isCont) accent else chipFg,
                            ) { onUpdateKnobTravel(cid, KnobTravel.CONTINUOUS, null) }
                            ToolChip(
                                stringResource(R.string.layout_knob_limited),
                                if (!isCont) accent else chipFg,
                            ) { onUpdateKnobTravel(cid, KnobTravel.LIMITED_0_100, null) }
                            // Degree tuning is hidden for groove-fader-like slots, while the
                            // travel chips stay.
                            if (canTune) {
                                // More degrees per tick is labelled slower. Example: 28 steps to
                                // 30, and at 30 the clamp keeps it at 30.
                                ToolIcon(
                                    label = "°−",
                                    color = chipFg,
                                    description = stringResource(R.string.layout_knob_deg_slower),
                                ) { onUpdateKnobTravel(cid, null, (tickDeg + 2f).coerceIn(2f, 30f)) }
                                Text(
                                    stringResource(R.string.layout_knob_deg_value, tickDeg),
                                    modifier = Modifier.padding(horizontal = 1.dp),
                                    color = chipFg,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // Fewer degrees per tick is faster. Example: 4 steps to 2, and at
                                // 2 the clamp keeps it at 2.
                                ToolIcon(
                                    label = "°+",
                                    color = chipFg,
                                    description = stringResource(R.string.layout_knob_deg_faster),
                                ) { onUpdateKnobTravel(cid, null, (tickDeg - 2f).coerceIn(2f, 30f)) }
                            }
                        }
                        ToolDivider()
                        // Order the two haptic step buttons walk through; a new SlotHaptic entry
                        // has to be added here by hand, whereas the when expression below will not
                        // compile until it covers the new entry.
                        val hapticCycle = listOf(
                            SlotHaptic.FOLLOW,
                            SlotHaptic.OFF,
                            SlotHaptic.LIGHT,
                            SlotHaptic.MEDIUM,
                            SlotHaptic.STRONG,
                        )
                        // indexOf returns -1 for a value missing from the cycle; coercing it to 0
                        // makes stepping start from FOLLOW.
                        val idx = hapticCycle.indexOf(slot.haptic).coerceAtLeast(0)
                        val hapticLabel = when (slot.haptic) {
                            SlotHaptic.FOLLOW -> stringResource(R.string.layout_haptic_follow)
                            SlotHaptic.OFF -> stringResource(R.string.edit_haptic_off)
                            SlotHaptic.LIGHT -> stringResource(R.string.edit_haptic_light)
                            SlotHaptic.MEDIUM -> stringResource(R.string.edit_haptic_medium)
                            SlotHaptic.STRONG -> stringResource(R.string.edit_haptic_strong)
                        }
                        Text(
                            stringResource(R.string.layout_haptic),
                            modifier = Modifier.padding(horizontal = 1.dp),
                            color = chipFg.copy(alpha = 0.85f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                        ToolIcon(
                            label = "−",
                            color = chipFg,
                            description = stringResource(R.string.layout_haptic),
                        ) {
                            // Steps back with wrap-around: from FOLLOW at index 0, (0 - 1 + 5) % 5
                            // is 4, giving STRONG; adding the size keeps the remainder
                            // non-negative.
                            onUpdateSlotHaptic(cid, hapticCycle[(idx - 1 + hapticCycle.size) % hapticCycle.size])
                        }
                        Text(
                            hapticLabel,
                            modifier = Modifier.padding(horizontal = 1.dp),
                            color = accent,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                        ToolIcon(
                            label = "+",
                            color = chipFg,
                            description = stringResource(R.string.layout_haptic),
                        ) {
                            // Steps forward with wrap-around: from STRONG at index 4, (4 + 1) % 5
                            // is 0, back to FOLLOW.
                            onUpdateSlotHaptic(cid, hapticCycle[(idx + 1) % hapticCycle.size])
                        }
                    }
                }

                // Delete sits outside the scrolling row, so it stays visible; it reads selected at
                // click time and does nothing if the selection has been cleared by then.
                if (slot != null) {
                    ToolDivider()
                    ToolIcon(
                        label = "⌫",
                        color = Color(0xFFFF8A80),
                        description = stringResource(R.string.layout_delete_selected),
                        onClick = { selected?.let(onRemoveSlot) },
                    )
                }
            }
        }
    }
}

/**
 * Fixed 28 dp square tap target showing a one-line glyph, clipped before clickable so the click
 * ripple follows the rounded corners.
 */
@Composable
private fun ToolIcon(
    label: String,
    color: Color,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Thin 1 by 14 dp vertical rule between toolbar groups.
 */
@Composable
private fun ToolDivider() {
    Box(
        Modifier
            .padding(horizontal = 1.dp)
            .size(width = 1.dp, height = 14.dp)
            .background(Color.White.copy(alpha = 0.18f)),
    )
}

/**
 * Text chip whose colour the caller sets to mark the active option, as the knob travel chips do.
 */
@Composable
private fun ToolChip(label: String, color: Color, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Bordered text button for the top bar and toolbar; the caller's modifier is applied first, ahead
 * of clipping, background, click handling and padding.
 */
@Composable
private fun EditorChip(
    label: String,
    color: Color,
    bg: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Static text card using the layout_lib_tap_stage string, shown above the library strip.
 */
@Composable
private fun SpecStageLibraryHint(onDismiss: () -> Unit) {
    val chipFg = Color(0xFFF2F2F7)
    Text(
        stringResource(R.string.layout_lib_tap_stage),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xF2222226))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = chipFg.copy(alpha = 0.8f),
        fontSize = 11.sp,
    )
}

/**
 * Panel with a header, a close button and a horizontally scrolling strip of sample keys; tapping a
 * sample hands the whole sample slot to onSelect.
 */
@Composable
private fun KeyLibraryBar(
    samples: List<LayoutSlot>,
    scale: Float,
    state: UiState,
    onSelect: (LayoutSlot) -> Unit,
    onClose: () -> Unit,
) {
    val chipFg = Color(0xFFF2F2F7)
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xF2222226))
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.layout_lib_from_skin),
                color = chipFg,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            TextButton(onClick = onClose) {
                Text(
                    stringResource(R.string.action_close),
                    color = chipFg.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            samples.forEach { sample ->
                val title = displayLabel(state, sample.controlId, context.resources)
                // Preview size maps width percent onto 220 dp and height percent onto 100 dp, then
                // clamps. Example: w = 20 gives 44 dp, w = 60 gives 132 clamped to 110, and h = 10
                // gives 10 clamped to 36.
                val previewW = (sample.w / 100f * 220f).coerceIn(36f, 110f).dp
                val previewH = (sample.h / 100f * 100f).coerceIn(36f, 96f).dp
                Column(
                    Modifier
                        .clickable { onSelect(sample) }
                        .padding(4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Previews get the same zoom as the slots on the stage.
                    CompositionLocalProvider(LocalBrandScale provides scale) {
                        Box(
                            Modifier.size(previewW, previewH),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The label is cut to four characters to fit the small preview.
                            BrandSlotWidget(
                                slot = sample,
                                label = title.take(4),
                                interactive = false,
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // The caption uses up to six characters of the label and falls back to the
                    // control's letter code when those are blank.
                    Text(
                        title.take(6).ifBlank { sample.controlId.letterCode() },
                        color = chipFg.copy(alpha = 0.75f),
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}
