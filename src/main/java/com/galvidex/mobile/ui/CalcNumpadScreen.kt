/*
 * Renders a full-screen calculator keypad whose keys send separate press and release events, each
 * carrying a KeyAction with one key code and a label. CalcNumpadScreen draws a header and a grid
 * of rows, and hands each key to CalcKeyButton. CalcKeyButton tracks the pressed look, calls
 * onDown when a finger lands, calls onUp when it lifts or the gesture is cancelled, and plays a
 * haptic tap. Keys accept input only while the transport reports CONNECTED. onReleaseAll runs both
 * before onBack and when the screen leaves composition, so no key is left reported as held.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.ui.theme.LocalSkin

// Calculator keypad preset: five fixed rows of keys.
//
// Pads use [Modifier.weight] for proportional sizing, so rows and keys
// stretch to fill the available space.

@Composable
fun CalcNumpadScreen(
    state: UiState,
    onBack: () -> Unit,
    onKeyDown: (KeyAction) -> Unit,
    onKeyUp: (KeyAction) -> Unit,
    onReleaseAll: () -> Unit,
) {
    val skin = LocalSkin.current
    // Any state other than CONNECTED counts as disconnected, which both switches the subtitle and
    // disables every key in the grid.
    val connected = state.transport.state == TransportConnectionState.CONNECTED

    // Keying on Unit runs the effect once per entry into composition, and onDispose fires when the
    // screen is removed by any path, not just the back button.
    DisposableEffect(Unit) {
        onDispose { onReleaseAll() }
    }

    // remember builds the key table once, not on every recomposition; in each row the spans add up
    // to four, e.g. the bottom row is 2 + 1 + 1.
    val rows = remember {
        listOf(
            listOf(
                CalcKey("c", "C", KeyAction(keys = listOf(41), label = "C"), accent = true),
                CalcKey("div", "÷", KeyAction(keys = listOf(84), label = "/")),
                CalcKey("mul", "×", KeyAction(keys = listOf(85), label = "*")),
                CalcKey("bksp", "⌫", KeyAction(keys = listOf(42), label = "⌫"), accent = true),
            ),
            listOf(
                CalcKey("7", "7", KeyAction(keys = listOf(95), label = "7")),
                CalcKey("8", "8", KeyAction(keys = listOf(96), label = "8")),
                CalcKey("9", "9", KeyAction(keys = listOf(97), label = "9")),
                CalcKey("minus", "−", KeyAction(keys = listOf(86), label = "-")),
            ),
            listOf(
                CalcKey("4", "4", KeyAction(keys = listOf(92), label = "4")),
                CalcKey("5", "5", KeyAction(keys = listOf(93), label = "5")),
                CalcKey("6", "6", KeyAction(keys = listOf(94), label = "6")),
                CalcKey("plus", "+", KeyAction(keys = listOf(87), label = "+")),
            ),
            listOf(
                CalcKey("1", "1", KeyAction(keys = listOf(89), label = "1")),
                CalcKey("2", "2", KeyAction(keys = listOf(90), label = "2")),
                CalcKey("3", "3", KeyAction(keys = listOf(91), label = "3")),
                CalcKey("eq", "=", KeyAction(keys = listOf(46), label = "="), accent = true),
            ),
            listOf(
                CalcKey("0", "0", KeyAction(keys = listOf(98), label = "0"), span = 2),
                CalcKey("dot", ".", KeyAction(keys = listOf(99), label = ".")),
                CalcKey("enter", "Enter", KeyAction(keys = listOf(88), label = "Enter"), accent = true),
            ),
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(skin.bgTop, skin.bgBottom)))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Releasing first means keys still held get their up events before navigation; the
            // dispose effect above repeats the release afterwards.
            TextButton(onClick = { onReleaseAll(); onBack() }) {
                Text(
                    text = stringResource(R.string.action_back),
                    color = skin.accent,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // weight(1f) lets the title column take all width left after the back button.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.numpad_title),
                    color = skin.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stringResource(
                        if (connected) R.string.numpad_connected else R.string.numpad_disconnected,
                    ),
                    color = skin.textMuted,
                    fontSize = 11.sp,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each row has weight 1, so the five rows split the height left after the four 10
                // dp gaps equally.
                rows.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { key ->
                            CalcKeyButton(
                                key = key,
                                enabled = connected,
                                modifier = Modifier.weight(key.span.toFloat()).fillMaxSize(),
                                onDown = { onKeyDown(key.action) },
                                onUp = { onKeyUp(key.action) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CalcKeyButton(
    key: CalcKey,
    enabled: Boolean,
    modifier: Modifier,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val helper = LocalPingerHaptic.current
    val haptic = LocalSlotHaptic.current
    // Keying remember on key.id gives each key its own pressed flag and resets it if the same slot
    // is reused for a different id.
    val pressed = remember(key.id) { mutableStateOf(false) }

    // The disabled case is checked first, so a disabled key never shows the pressed fill; the text
    // colour below does not check enabled, so accent keys keep accent text when disabled.
    val bg: Color = when {
        !enabled -> tokens.keyFill.copy(alpha = 0.45f)
        pressed.value -> tokens.accent
        key.accent -> tokens.accent.copy(alpha = 0.28f)
        else -> tokens.keyFill
    }
    val fg: Color = when {
        pressed.value -> tokens.accentOn
        key.accent -> tokens.accent
        else -> tokens.textPrimary
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .pointerInput(key.id, enabled) {
                if (!enabled) return@pointerInput
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        onDown()
                        helper.tap(view, haptic)
                        try {
                            // tryAwaitRelease returns on lift or cancellation, and the finally
                            // block runs even if the coroutine is cancelled, e.g. by the restart
                            // when enabled flips. Each onDown is therefore paired with exactly one
                            // onUp.
                            tryAwaitRelease()
                        } finally {
                            pressed.value = false
                            onUp()
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Shows the key's glyph, centred by the Box's contentAlignment, in the colour chosen
        // above.
        Text(
            text = key.label,
            color = fg,
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
