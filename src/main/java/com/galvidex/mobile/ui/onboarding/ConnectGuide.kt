/*
 * Runs a step-by-step coach-mark guide over the screen, showing one step at a time from a list
 * built for the chosen host target and the inverted flag. Each step's target rectangles are looked
 * up in CoachTargets by string key, merged into one padded hole and shifted into this guide's own
 * coordinates using its root position. The hole feeds three layers in order: the dimmed canvas,
 * touch blockers that swallow input outside the hole, and a bubble placed by the step's slot.
 * Entering a step asks the caller to open or close the status sheet, animates the bubble in, may
 * skip an optional step with no visible target, and scrolls the status panel toward the step's
 * target. On the host step, Next stays locked until hostPickEpoch rises above the value captured
 * when that step was entered.
 */
package com.galvidex.mobile.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.ui.panels.SheetKind
import com.galvidex.mobile.ui.theme.LocalSkin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun ConnectGuide(
    visible: Boolean,
    hostTarget: HostTarget,
    statusScroll: ScrollState,
    onNeedSheet: (SheetKind?) -> Unit,
    onFinish: () -> Unit,
    hostPickEpoch: Int = 0,
    inverted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Returning before any remember call drops all remembered state while hidden, so showing the
    // guide again starts at step 0.
    if (!visible) return
    val tone = LocalSkin.current
    val steps = connectSteps(hostTarget, inverted)
    // Raw index, written by Prev, Next and the skip logic. It is always read through the clamped
    // currentStepIndex.
    var stepIndex by remember { mutableStateOf(0) }
    // Direction of the last move. Prev sets it true and Next sets it false, and only the
    // optional-step skip reads it.
    var movingBack by remember { mutableStateOf(false) }

    // The host step only lets the user continue after a host pick newer than the one seen on entry.
    var hostAcknowledged by remember { mutableStateOf(false) }
    // Snapshot of hostPickEpoch taken each time the host step is entered. A later pick must exceed
    // it to unlock Next.
    var hostEpochAtStep by remember { mutableStateOf(0) }

    // Drives the bubble layer's alpha and vertical offset.
    val appearProgress = remember { Animatable(0f) }
    // Root position of the guide box. It is subtracted from the root-space target rects so the
    // hole matches this box's coordinates.
    var containerOffsetPx by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Clamped so an index pushed out of range can never read past the step list.
    val currentStepIndex = stepIndex.coerceIn(0, steps.lastIndex)
    val step = steps[currentStepIndex]
    // Index of the step where the host target is picked.
    val hostStep = 2

    // Keyed on the step index, so every step change cancels any running delay or scroll loop from
    // the previous step and starts over.
    LaunchedEffect(currentStepIndex) {
        if (currentStepIndex == hostStep) {
            hostAcknowledged = false
            hostEpochAtStep = hostPickEpoch
        }
        // Steps that do not want the sheet pass null.
        onNeedSheet(if (step.wantsSheet) SheetKind.Status else null)
        // The bubble starts at 0.55 alpha and 0.45 × 8dp = 3.6dp lower, then settles over 200 ms.
        appearProgress.snapTo(0.55f)
        appearProgress.animateTo(1f, tween(200))

        if (step.optional) {
            // The wait gives newly shown content time to register its target rects before
            // visibility is checked.
            delay(420)
            // Optional steps whose targets are not on screen are skipped.
            if (step.targets.none { CoachTargets.rect(it) != null }) {
                // Because this runs on every entry, the skip follows the direction of travel:
                // pressing Prev into an optional step with no visible target moves back again. If
                // that step is the last one when moving forward, the guide finishes.
                if (movingBack && currentStepIndex > 0) stepIndex = currentStepIndex - 1
                else if (currentStepIndex < steps.lastIndex) stepIndex = currentStepIndex + 1 else onFinish()
                return@LaunchedEffect
            }
        }
        // Steps without a scrollInto key stop here.
        val scrollTarget = step.scrollInto ?: return@LaunchedEffect
        delay(120)
        // Nudge the status panel until the target lies inside its visible area.
        repeat(28) {
            // At most 28 passes. When either rect is missing, the pass waits one frame and moves
            // on. return@repeat ends only the current pass, so once the target fits, the remaining
            // passes just re-check without waiting.
            val r = CoachTargets.rect(scrollTarget) ?: run { delay(16); return@repeat }
            val panel = CoachTargets.rect("coach.statusPanel") ?: run { delay(16); return@repeat }
            // A 26-unit inset is kept inside the panel. Example: panel bottom 800, target bottom
            // 830 gives above = 830 − 774 = 56, so the view scrolls 56. A target bottom of 900
            // gives 126, which is capped at 72 per pass.
            val above = r.bottom - (panel.bottom - 26f)
            // Example: panel top 100, target top 90 gives below = 126 − 90 = 36, so the view
            // scrolls back by 36.
            val below = panel.top + 26f - r.top
            when {
                above > 0f -> statusScroll.scrollBy(above.coerceAtMost(72f))
                below > 0f -> statusScroll.scrollBy((-below).coerceAtLeast(-72f))
                else -> return@repeat
            }
            delay(16)
        }
    }

    // Re-runs when a new pick arrives or the step changes. The strict comparison means a pick made
    // before entering the host step does not count.
    LaunchedEffect(hostPickEpoch, currentStepIndex) {
        if (currentStepIndex == hostStep && hostPickEpoch > hostEpochAtStep) {
            hostAcknowledged = true
        }
    }

    // Both numbers are zero-padded. Index 3 of seven steps reads "04 / 07".
    val counter = "${(currentStepIndex + 1).toString().padStart(2, '0')} / ${steps.size.toString().padStart(2, '0')}"
    val padPx = with(density) { 6.dp.toPx() }

    // Null when the step has no targets or when union finds none of them. Otherwise the union
    // grows by 6dp on every side. Example: union left 100px at 2.5 density with container x 0
    // gives a hole left of 85.
    val hole: Rect? = if (step.targets.isEmpty()) null
        else CoachTargets.union(step.targets)?.let { u ->
            Rect(u.left - padPx - containerOffsetPx.x, u.top - padPx - containerOffsetPx.y,
                u.right + padPx - containerOffsetPx.x, u.bottom + padPx - containerOffsetPx.y)
        }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { containerOffsetPx = it.positionInRoot() },
    ) {
        CoachCanvas(
            rect = hole,
            cornerRadius = 16.dp,
            edge = step.ghost,
            dir = step.gesture,
            shade = tone.scrim,
            accent = tone.accent,
            shadeAlpha = 0.66f,
            highlighted = step.required,
            modifier = Modifier.fillMaxSize(),
        )

        // Drawn after the canvas and before the bubble layer, so the bubble's buttons still
        // receive taps while touches outside the hole are swallowed.
        GuideTouchBlockers(hole = hole)

        Layout(
            content = {
                val noteText = if (currentStepIndex == hostStep && !hostAcknowledged) {
                    stringResource(R.string.guide_3_pick_panel)
                } else {
                    step.note
                }
                val hostReady = if (currentStepIndex == hostStep) {
                    hostAcknowledged
                } else {
                    true
                }
                CoachBubble(
                    counter = counter,
                    total = steps.size,
                    current = currentStepIndex,
                    title = step.title,
                    body = step.body,
                    required = step.required,
                    warnTitle = step.warnTitle,
                    warn = step.warn,
                    note = noteText,
                    nextLabel = step.nextLabel,
                    isLast = currentStepIndex == steps.lastIndex,
                    hostReady = hostReady,
                    onPrev = { if (currentStepIndex > 0) { movingBack = true; stepIndex = currentStepIndex - 1 } },
                    onNext = {
                        scope.launch {
                            // Repeats the lock that hostReady also puts on the button.
                            if (currentStepIndex == hostStep && !hostAcknowledged) return@launch
                            if (currentStepIndex < steps.lastIndex) {
                                // Opens the sheet first and waits 260 ms so the next step's
                                // targets can lay out before the index change starts its entry
                                // effect.
                                if (steps[currentStepIndex + 1].wantsSheet) {
                                    onNeedSheet(SheetKind.Status)
                                    delay(260)
                                }
                                // Marks forward travel so an optional step without targets is
                                // skipped forward.
                                movingBack = false
                                stepIndex = currentStepIndex + 1
                            } else {
                                // Next on the last step ends the guide.
                                onFinish()
                            }
                        }
                    },
                    onSkip = onFinish,
                )
            },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Reads appearProgress inside the layer block, so the animation updates the
                    // draw layer.
                    alpha = appearProgress.value
                    translationY = (1f - appearProgress.value) * 8.dp.toPx()
                },
        ) { measurables, constraints ->
            val marginPx = 20.dp.roundToPx()
            // Space between the hole and the bubble for the beside, above and below slots.
            val gapPx = 16.dp.roundToPx()
            val maxBubbleWidth = 300.dp.roundToPx()
            // The width is limited to 300dp or the container width minus both 20dp margins,
            // whichever is smaller. Example: a 320dp-wide container allows 280dp.
            val bubbleMaxWidth = maxBubbleWidth.coerceAtMost(constraints.maxWidth - marginPx * 2)
            // The height never drops below 120dp, even in a very short container.
            val bubbleMaxHeight = (constraints.maxHeight - marginPx * 2).coerceAtLeast(120.dp.roundToPx())
            // The bubble is the only child. Zero minimums let it size to its content within the
            // caps.
            val placeable = measurables.first().measure(Constraints(0, bubbleMaxWidth, 0, bubbleMaxHeight))
            layout(constraints.maxWidth, constraints.maxHeight) {
                // The Layout fills the same box as the hole's coordinates, so both share one
                // origin.
                val offset = slotOffset(
                    slot = step.slot,
                    hole = hole,
                    bubbleSize = IntSize(placeable.width, placeable.height),
                    container = IntSize(constraints.maxWidth, constraints.maxHeight),
                    marginPx = marginPx,
                    gapPx = gapPx,
                )
                placeable.place(offset)
            }
        }
    }
}

/**
 * Builds seven steps in a fixed order, and the host step index used above depends on that order.
 * The inverted flag mirrors the side slots, gesture directions and ghost edges and picks alternate
 * texts for steps 1 and 5.
 */
@Composable
private fun connectSteps(target: HostTarget, inverted: Boolean): List<GuideStep> {
    // Title and body here feed step 4, which holds the connect instructions for the chosen host.
    val hostTitle = when (target) {
        HostTarget.WINDOWS -> stringResource(R.string.guide_5_title_win)
        HostTarget.MAC -> stringResource(R.string.guide_5_title_mac)
        HostTarget.IOS -> stringResource(R.string.guide_5_title_ios)
        HostTarget.ANDROID -> stringResource(R.string.guide_5_title_android)
    }
    val hostBody = when (target) {
        HostTarget.WINDOWS -> stringResource(R.string.guide_5_body_win)
        HostTarget.MAC -> stringResource(R.string.guide_5_body_mac)
        HostTarget.IOS -> stringResource(R.string.guide_5_body_ios)
        HostTarget.ANDROID -> stringResource(R.string.guide_5_body_android)
    }
    // Inverted variants apply only to the edge-swipe steps 1 and 5.
    val s2Title = stringResource(if (inverted) R.string.guide_2_title_inv else R.string.guide_2_title)
    val s2Body = stringResource(if (inverted) R.string.guide_2_body_inv else R.string.guide_2_body)
    val s6Title = stringResource(if (inverted) R.string.guide_6_title_inv else R.string.guide_6_title)
    val s6Body = stringResource(if (inverted) R.string.guide_6_body_inv else R.string.guide_6_body)
    return listOf(
        // 0
        GuideStep(
            title = stringResource(R.string.guide_1_title),
            body = stringResource(R.string.guide_1_body),
            slot = Slot.Center,
            nextLabel = stringResource(R.string.guide_begin),
        ),
        // 1 — edge swipe
        GuideStep(
            title = s2Title,
            body = s2Body,
            slot = if (inverted) Slot.SideRight else Slot.SideLeft,
            gesture = if (inverted) GestureDir.Left else GestureDir.Right,
        ),
        // 2 — choose host target
        GuideStep(
            title = stringResource(R.string.guide_3_title),
            body = stringResource(R.string.guide_3_body),
            slot = Slot.SideLeft,
            targets = listOf("coach.host"),
            wantsSheet = true,
            scrollInto = "coach.host",
            required = true,
            warnTitle = stringResource(R.string.guide_3_warn_title),
            warn = stringResource(R.string.guide_3_warn),
            note = stringResource(R.string.guide_3_note),
            nextLabel = stringResource(R.string.guide_3_next),
        ),
        // 3 — HID + Discover
        GuideStep(
            title = stringResource(R.string.guide_4_title),
            body = stringResource(R.string.guide_4_body),
            slot = Slot.LeftOf,
            targets = listOf("coach.hid", "coach.discover"),
            wantsSheet = true,
            scrollInto = "coach.hid",
            required = false,
        ),
        // 4 — Connect target
        GuideStep(
            title = hostTitle,
            body = hostBody,
            slot = Slot.LeftOf,
            targets = listOf("coach.connect"),
            wantsSheet = true,
            scrollInto = "coach.connect",
            optional = true,
        ),
        // 5
        GuideStep(
            title = s6Title,
            body = s6Body,
            slot = if (inverted) Slot.SideLeft else Slot.SideRight,
            gesture = if (inverted) GestureDir.Right else GestureDir.Left,
            ghost = if (inverted) GhostEdge.Right else GhostEdge.Left,
        ),
        // 6
        GuideStep(
            title = stringResource(R.string.guide_7_title),
            body = stringResource(R.string.guide_7_body),
            slot = Slot.SideRight,
            gesture = GestureDir.Up,
            ghost = GhostEdge.Bottom,
        ),
    )
}

/** Transparent touch sinks around the hole so only the highlighted area stays interactive. */
@Composable
private fun GuideTouchBlockers(hole: Rect?) {
    // The handler waits for every pointer event and does nothing with it, which turns the box into
    // a hit target that takes touches away from the content below it.
    val consume = Modifier.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent()
            }
        }
    }

    // With no hole, one full-screen sink blocks everything except the bubble above it.
    if (hole == null) {
        Box(Modifier.fillMaxSize().then(consume))
        return
    }

    // Four strips frame the hole: full-width strips above and below it, and left and right strips
    // spanning its height. Example: in a 400×800dp box with a hole from x 100–300 and y 200–260,
    // the top strip is 400×200, the bottom 400×540, and the left and right strips are 100×60 each.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Pixel edges are converted to dp and clamped to the box, so a hole partly off-screen
        // still leaves valid strips.
        val holeLeft = with(density) { hole.left.toDp() }.coerceAtLeast(0.dp)
        val holeTop = with(density) { hole.top.toDp() }.coerceAtLeast(0.dp)
        val holeRight = with(density) { hole.right.toDp() }.coerceAtMost(maxWidth)
        val holeBottom = with(density) { hole.bottom.toDp() }.coerceAtMost(maxHeight)
        // The zero floors stop negative sizes when the hole lies outside the box.
        val holeHeight = (holeBottom - holeTop).coerceAtLeast(0.dp)
        val rightWidth = (maxWidth - holeRight).coerceAtLeast(0.dp)
        val bottomHeight = (maxHeight - holeBottom).coerceAtLeast(0.dp)

        Box(Modifier.offset(0.dp, 0.dp).size(maxWidth, holeTop).then(consume))
        Box(Modifier.offset(0.dp, holeBottom).size(maxWidth, bottomHeight).then(consume))
        Box(Modifier.offset(0.dp, holeTop).size(holeLeft, holeHeight).then(consume))
        Box(Modifier.offset(holeRight, holeTop).size(rightWidth, holeHeight).then(consume))
    }
}

/**
 * Returns the bubble's top-left corner, kept within the margins whenever a hole is present.
 */
private fun slotOffset(
    slot: Slot,
    hole: Rect?,
    bubbleSize: IntSize,
    container: IntSize,
    marginPx: Int,
    gapPx: Int,
): IntOffset {
    val width = container.width
    val height = container.height
    // Flooring at marginPx keeps the coerceIn range non-empty, since coerceIn throws when min
    // exceeds max. This matters when the bubble is wider or taller than the container minus both
    // margins.
    val maxX = (width - bubbleSize.width - marginPx).coerceAtLeast(marginPx)
    val maxY = (height - bubbleSize.height - marginPx).coerceAtLeast(marginPx)
    fun clampOffset(x: Float, y: Float): IntOffset {
        val ox = x.roundToInt().coerceIn(marginPx, maxX)
        val oy = y.roundToInt().coerceIn(marginPx, maxY)
        return IntOffset(ox, oy)
    }
    // Without a hole, the side slots pin to an edge and every other slot centers. These positions
    // are not clamped.
    if (hole == null || slot == Slot.Center) {
        return when (slot) {
            Slot.SideLeft -> IntOffset(marginPx, (height - bubbleSize.height) / 2)
            Slot.SideRight -> IntOffset(maxX, (height - bubbleSize.height) / 2)
            else -> IntOffset((width - bubbleSize.width) / 2, (height - bubbleSize.height) / 2)
        }
    }
    val cx = hole.center.x
    val cy = hole.center.y
    return when (slot) {
        // The bubble's vertical center lines up with the hole's center and then gets clamped.
        Slot.SideLeft -> clampOffset(marginPx.toFloat(), cy - bubbleSize.height / 2f)
        Slot.SideRight -> clampOffset((width - bubbleSize.width - marginPx).toFloat(), cy - bubbleSize.height / 2f)
        // The bubble goes to the left of the hole. When that would pass the left margin, it drops
        // below the hole, centered on it. Example: hole left 200, gap 40, bubble 600 wide gives x
        // = −440, so the below position is used.
        Slot.LeftOf -> {
            val x = hole.left - gapPx - bubbleSize.width
            val y = cy - bubbleSize.height / 2f
            if (x >= marginPx) clampOffset(x, y) else clampOffset(cx - bubbleSize.width / 2f, hole.bottom + gapPx)
        }
        // The bubble goes to the right of the hole. When its right edge would pass the margin, it
        // moves above the hole, centered on it.
        Slot.RightOf -> {
            val x = hole.right + gapPx
            val y = cy - bubbleSize.height / 2f
            if (x + bubbleSize.width <= width - marginPx) clampOffset(x, y) else clampOffset(cx - bubbleSize.width / 2f, hole.top - gapPx - bubbleSize.height)
        }
        Slot.Above -> clampOffset(cx - bubbleSize.width / 2f, hole.top - gapPx - bubbleSize.height)
        // Below = default; Center is handled above.
        else -> clampOffset(cx - bubbleSize.width / 2f, hole.bottom + gapPx)
    }
}

/**
 * The card has a text area that scrolls and is capped in height, with a fixed row of Skip, Prev
 * and Next below it, so the buttons stay reachable with long text.
 */
@Composable
private fun CoachBubble(
    counter: String,
    total: Int,
    current: Int,
    title: String,
    body: String,
    required: Boolean,
    warnTitle: String?,
    warn: String?,
    note: String?,
    nextLabel: String?,
    isLast: Boolean,
    hostReady: Boolean = true,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    val tone = LocalSkin.current
    val shape = RoundedCornerShape(20.dp)
    // The cap is 38% of the screen height, kept between 120dp and 260dp. Example: a 640dp screen
    // gives 243.2dp, and an 800dp screen gives 304, capped to 260.
    val maxBodyHeight = (LocalConfiguration.current.screenHeightDp * 0.38f).dp
        .coerceIn(120.dp, 260.dp)
    Column(
        modifier = Modifier
            .widthIn(min = 236.dp, max = 300.dp)
            .shadow(20.dp, shape, ambientColor = Color(0x66000000), spotColor = Color(0x99000000))
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFF35322D), Color(0xFF211F1C))))
            .padding(18.dp, 16.dp, 18.dp, 14.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxBodyHeight)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(counter, color = tone.accent, fontSize = 10.sp, letterSpacing = 0.8.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                if (required) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.guide_req),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(tone.accent.copy(alpha = 0.16f))
                            .padding(6.dp, 2.dp),
                        color = tone.accent,
                        fontSize = 9.sp,
                        letterSpacing = 0.4.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One dot per step. The current step's dot is larger and uses the accent
                    // color.
                    repeat(total) { i ->
                        Box(
                            Modifier
                                .size(if (i == current) 5.dp else 3.dp)
                                .clip(CircleShape)
                                .background(if (i == current) tone.accent else Color(0xFFFFF6EA).copy(alpha = 0.28f)),
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(title, color = Color(0xFFF3EDE2), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Spacer(Modifier.height(6.dp))
            Text(body, color = Color(0xFFC9C2B6), fontSize = 12.sp, lineHeight = 18.sp)
            // The warning box appears only when both its title and its text are non-blank.
            if (!warnTitle.isNullOrBlank() && !warn.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x33E2531B))
                        .padding(10.dp, 8.dp),
                ) {
                    Text(warnTitle, color = tone.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text(warn, color = Color(0xFFE8D6C8), fontSize = 11.sp, lineHeight = 16.sp)
                }
            }
            if (!note.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(note, color = Color(0xFF9E968A), fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.guide_skip),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onSkip)
                    .padding(6.dp, 4.dp),
                color = Color(0xFF9E968A),
                fontSize = 11.5.sp,
            )
            Spacer(Modifier.weight(1f))
            // Prev is hidden on the first step.
            if (current > 0) {
                Text(
                    stringResource(R.string.guide_prev),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onPrev)
                        .padding(8.dp, 4.dp),
                    color = Color(0xFFB6AEA1),
                    fontSize = 11.5.sp,
                )
                Spacer(Modifier.width(4.dp))
            }
            // When hostReady is false, the pill dims to 35% accent and stops taking clicks.
            Box(
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(
                        if (hostReady) tone.accent
                        else tone.accent.copy(alpha = 0.35f),
                    )
                    .clickable(enabled = hostReady, onClick = onNext)
                    .padding(16.dp, 8.dp),
            ) {
                Text(
                    text = nextLabel ?: stringResource(
                        if (isLast) R.string.guide_start else R.string.guide_next,
                    ),
                    color = if (hostReady) tone.accentOn else Color(0xFF8A8378),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
