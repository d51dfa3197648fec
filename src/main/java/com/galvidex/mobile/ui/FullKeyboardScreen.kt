/*
 * Renders a full-screen keyboard that forwards each key press and release as a KeyAction through
 * onKeyDown and onKeyUp. FullKeyboardScreen builds a top bar and a draggable row of
 * KeyboardBlocks. Each block lays out rows of FullKeyDef, turning blank definitions into gaps and
 * the rest into FullKeyCaps, which hand their gestures to fullKeyCapPress. The drag offsets dragX
 * and dragY are written by the handle's gesture and read by the offset modifier of the key row,
 * while navVisible is shared between the toggle button and the extra blocks. onReleaseAll runs on
 * the Back button, on the Release-All button and when the screen is disposed.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.ui.theme.LocalSkin
import kotlin.math.roundToInt

/**
 * Dense key grid that can be dragged around; wide screens can also show the nav cluster and numpad.
 */
@Composable
fun FullKeyboardScreen(
    state: UiState,
    onBack: () -> Unit,
    onKeyDown: (KeyAction) -> Unit,
    onKeyUp: (KeyAction) -> Unit,
    onReleaseAll: () -> Unit,
) {
    val tokens = LocalSkin.current

    val connected = state.transport.state == TransportConnectionState.CONNECTED
    val hostTarget = state.hostTarget
    // Rows are rebuilt only when hostTarget changes, so ordinary recompositions reuse the same
    // list.
    val rows = remember(hostTarget) { FullKeyboardLayout.mainRows(hostTarget) }

    // Release any held keys when the screen leaves the composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, the effect is set up once, so recomposition never re-runs it; the
        // disposal calls the onReleaseAll captured on first composition.
        onDispose { onReleaseAll() }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(
                    tokens.bgTop, tokens.bgBottom,
                )),
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The 640dp threshold controls both the toggle button and whether the nav cluster and
            // numpad blocks are placed.
            val wide = maxWidth > 640.dp
            // Nav + numpad toggle, only offered on wide layouts.
            val navVisible = remember { mutableStateOf(true) }
            // Drag offsets are in pixels and start at zero, meaning the key row sits in its normal
            // position.
            val dragX = remember { mutableFloatStateOf(0f) }
            val dragY = remember { mutableFloatStateOf(0f) }
            val density = LocalDensity.current
            // Drag ranges keep at least 120dp horizontally and 80dp vertically of the row's span
            // on screen. For example, a 400dp width allows ±280dp. The floor of zero keeps
            // coerceIn's bounds ordered on tiny screens, since a negative max would make -max
            // exceed max and throw.
            val maxDragX = with(density) { (maxWidth - 120.dp).toPx() }.coerceAtLeast(0f)
            val maxDragY = with(density) { (maxHeight - 80.dp).toPx() }.coerceAtLeast(0f)

            Column(Modifier.fillMaxSize()) {
                // Top bar with back, drag handle, and an explicit Release-All.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Keys are released before navigating, so nothing stays held even if the
                    // disposal runs later.
                    TextButton(onClick = {
                        onReleaseAll()
                        onBack()
                    }) { BackLabel(tokens) }
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.keyboard_title),
                            color = tokens.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        val hostLine = if (connected) {
                            // Prefers the host name, falls back to the address, then to a dash
                            // when neither is known.
                            val name = state.transport.hostName ?: state.transport.hostAddress ?: "—"
                            stringResource(R.string.keyboard_connected_host, hostTarget.shortName, name)
                        } else {
                            stringResource(R.string.keyboard_disconnected_host, hostTarget.shortName)
                        }
                        Text(
                            text = hostLine,
                            color = tokens.textMuted,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Nav/Numpad toggle — only shown in wide mode.
                    // On narrow screens the right columns are hidden anyway.
                    if (wide) {
                        // Flipping navVisible only hides or shows the two right-hand blocks; the
                        // main block's weight then absorbs the freed width.
                        TextButton(onClick = { navVisible.value = !navVisible.value }) {
                            NavToggleLabel(tokens, navVisible)
                        }
                    }
                    val dragHandle = stringResource(R.string.keyboard_drag_hint)
                    Text(
                        text = dragHandle,
                        color = tokens.accentOn,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(tokens.accent)
                            .border(1.dp, tokens.keyBorder.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                            .pointerInput(maxDragX, maxDragY) {
                                // The detector is restarted whenever maxDragX or maxDragY changes,
                                // so the clamp uses the current bounds. Each delta is added to the
                                // stored offset and clamped, so dragging past an edge pins there.
                                // Reversing then moves away from the edge at once.
                                detectDragGestures { _, drag ->
                                    dragX.floatValue = (dragX.floatValue + drag.x).coerceIn(-maxDragX, maxDragX)
                                    dragY.floatValue = (dragY.floatValue + drag.y).coerceIn(-maxDragY, maxDragY)
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                    // Releases everything without leaving the screen.
                    TextButton(onClick = onReleaseAll) {
                        ReleaseAllLabel(tokens)
                    }
                }
                Spacer(Modifier.height(4.dp))

                Box(Modifier.fillMaxSize()) {
                    Row(
                        Modifier
                            .fillMaxSize()
                            .offset {
                                // The offset is read inside the lambda, so drag changes move the
                                // row at layout time without recomposing it. The second clamp
                                // covers a stored offset left over from a larger size. For
                                // example, 300px stored with a new maxDragX of 200px draws at 200.
                                IntOffset(
                                    dragX.floatValue.roundToInt().coerceIn(-maxDragX.roundToInt(), maxDragX.roundToInt()),
                                    dragY.floatValue.roundToInt().coerceIn(-maxDragY.roundToInt(), maxDragY.roundToInt()),
                                )
                            },
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The main rows take all width left after the fixed 118dp nav and 148dp
                        // numpad blocks and the 6dp gaps.
                        KeyboardBlock(rows, Modifier.weight(1f).fillMaxHeight(), onKeyDown, onKeyUp)
                        if (wide && navVisible.value) {
                            KeyboardBlock(FullKeyboardLayout.navCluster, Modifier.width(118.dp).fillMaxHeight(), onKeyDown, onKeyUp)
                            KeyboardBlock(FullKeyboardLayout.numpad, Modifier.width(148.dp).fillMaxHeight(), onKeyDown, onKeyUp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyboardBlock(
    rows: List<List<FullKeyDef>>,
    modifier: Modifier = Modifier,
    onKeyDown: (KeyAction) -> Unit,
    onKeyUp: (KeyAction) -> Unit,
) {
    val tokens = LocalSkin.current
    // The scroll is applied inside the clip and padding, so rows taller than the block scroll
    // within its rounded panel rather than overflowing.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.panelFill.copy(alpha = 0.55f))
            .padding(5.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (row in rows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (def in row) {
                    // A definition with no label, keys or modifiers is treated as a gap. Weights
                    // are floored at 0.2 for gaps and 0.6 for keys because Compose rejects
                    // non-positive weights. A width of 0 therefore becomes 0.6 for a key.
                    if (def.label.isEmpty() && def.action.keys.isEmpty() && def.action.modifiers.isEmpty()) {
                        Spacer(Modifier.weight(def.width.coerceAtLeast(0.2f)))
                        continue
                    }
                    FullKeyCap(
                        def,
                        modifier = Modifier.weight(def.width.coerceAtLeast(0.6f)),
                        onDown = { onKeyDown(def.action) },
                        onUp = { onKeyUp(def.action) },
                    )
                }
            }
        }
    }
}

@Composable
private fun FullKeyCap(
    def: FullKeyDef,
    modifier: Modifier = Modifier,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val pingerHaptic = LocalPingerHaptic.current
    val slotHaptic = LocalSlotHaptic.current
    val pressedState = remember { mutableStateOf(false) }
    val pressed by pressedState
    // The pressed state outranks the modifier tint. Pressed modifiers get the full accent, other
    // pressed keys get 85% of it, and idle modifiers use the lighter fill.
    val bg = when {
        pressed && def.isModifier -> tokens.accent
        pressed -> tokens.accent.copy(alpha = 0.85f)
        def.isModifier -> tokens.keyFillLight
        else -> tokens.keyFill
    }
    Box(
        modifier = modifier
            .height(34.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(bg)
            .border(1.dp, tokens.keyBorder.copy(alpha = 0.7f), RoundedCornerShape(7.dp))
            .pointerInput(def.id) {
                // Press handling is delegated with the down and up callbacks, both haptic handles,
                // the view and the pressed state, so the visual feedback follows whatever
                // fullKeyCapPress writes to pressedState.
                detectTapGestures(
                    onPress = { fullKeyCapPress(it, onDown, pingerHaptic, view, slotHaptic, onUp, pressedState) },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = def.label,
            color = if (pressed) tokens.accentOn else tokens.textPrimary,
            fontSize = if (def.label.length > 3) 9.sp else 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}
