package com.galvidex.mobile.ui.keys

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.ui.theme.LocalSkin
import kotlin.math.abs
import kotlin.math.min

/**
 * Draws a circular stick whose knob follows the pointer. Positions reach onMove normalised to the
 * unit disc, with +y pointing down. Release or cancel snaps the knob back to the centre and calls
 * onRelease. A drag that moved less than 8% of the smaller side also counts as a click.
 */
@Composable
fun AnalogStick(
    label: String,
    modifier: Modifier = Modifier,
    onMove: (x: Float, y: Float) -> Unit,
    onRelease: () -> Unit,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val pingerHaptic = LocalPingerHaptic.current
    val haptic = LocalSlotHaptic.current
    val sfx = LocalPingerSfx.current

    var knobX by remember { mutableFloatStateOf(0f) }
    var knobY by remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    var totalMove by remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(
        modifier = modifier
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(
                        tokens.groove.copy(alpha = 0.6f),
                        tokens.bgBottom.copy(alpha = 0.95f),
                    ),
                ),
            )
            .border(1.5.dp, tokens.keyBorder.copy(alpha = 0.55f), CircleShape)
            .then(
                if (enabled) {
                    Modifier.pointerInput(Unit) {
                        // Each callback writes the remembered state, so the knob offset and colour
                        // recompose from the gesture.
                        detectDragGestures(
                            onDragStart = { _: Offset ->
                                dragging = true
                                totalMove = 0f
                            },
                            onDragEnd = {
                                // A press that barely moved counts as a tap.
                                val size = min(this.size.width, this.size.height).toFloat()
                                val wasTap = totalMove < size * 0.08f
                                knobX = 0f; knobY = 0f; dragging = false
                                onRelease()
                                if (wasTap && onClick != null) {
                                    // onClick runs after onRelease, so the stick is already
                                    // reported centred when the click arrives. Haptic and sound
                                    // feedback play only for taps.
                                    onClick()
                                    tap(pingerHaptic, view, haptic)
                                    sfx.keyDown()
                                }
                            },
                            onDragCancel = {
                                knobX = 0f; knobY = 0f; dragging = false
                                onRelease()
                            },
                            onDrag = { change: PointerInputChange, drag: Offset ->
                                change.consume()
                                totalMove += abs(drag.x) + abs(drag.y)
                                val radius = min(size.width, size.height) / 2f
                                val cx = size.width / 2f
                                val cy = size.height / 2f
                                var rx = ((change.position.x - cx) / radius).coerceIn(-1f, 1f)
                                var ry = ((change.position.y - cy) / radius).coerceIn(-1f, 1f)
                                // Clamp to the unit circle if we exited the corner.
                                val mag = kotlin.math.sqrt(rx * rx + ry * ry)
                                if (mag > 1f) { rx /= mag; ry /= mag }
                                knobX = rx; knobY = ry
                                onMove(rx, ry)
                            },
                        )
                    }
                } else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // On a square stick, the 0.28 maximum offset plus the knob's 0.21 radius reaches 0.49 of
        // the width, which stays inside the 0.5 outer radius.
        val knobRadius = this.maxWidth * 0.28f
        // The draggable knob.
        Box(
            modifier = Modifier
                .offset(x = knobRadius * knobX, y = knobRadius * knobY)
                .size(this.maxWidth * 0.42f)
                .clip(CircleShape)
                .background(
                    if (dragging) tokens.accent.copy(alpha = 0.9f)
                    else tokens.keyFillLight,
                )
                .border(1.dp, tokens.keyBorder.copy(alpha = 0.7f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (dragging) tokens.accentOn else tokens.textPrimary,
                fontSize = sSp(10f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
