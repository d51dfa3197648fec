package com.galvidex.mobile.ui.keys

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.LocalPingerSfx

/**
 * Brutal-style key with a solid drop shadow.
 * Raised: offset 4dp with the shadow drawn 4dp down-right. Pressed (when enabled): no offset, shadow hidden.
 */
@Composable
fun BrutalKey(
    title: String,
    subtitle: String = "",
    modifier: Modifier = Modifier,
    bgColor: Color = Color.White,
    fgColor: Color = Color(0xFF171614),
    enabled: Boolean = true,
    onDown: () -> Unit, onUp: () -> Unit,
) {
    val view: View = LocalView.current
    val haptic: HapticFeedbackHelper = LocalPingerHaptic.current
    val sfx: KeySoundPlayer = LocalPingerSfx.current
    val slotHaptic: SlotHaptic = LocalSlotHaptic.current
    var pressed by remember { mutableStateOf(false) }
    // Disabled keys always draw raised, even if pressed is still true from an earlier gesture.
    val activePressed = pressed && enabled
    // Raised, the face sits 4dp down-right and its shadow 8dp; pressed, the face moves to 0dp with
    // no shadow.
    val offset = if (activePressed) 0.dp else 4.dp

    var boxModifier = modifier
        .offset(x = offset, y = offset)
        .drawBehind {
            // Drawn before border and background, so the face paints over the overlapping part of
            // the shadow.
            if (!activePressed) {
                // Shadow rect offset down-right
                drawRoundRect(
                    color = Color(0xFF171614),
                    topLeft = Offset(4.dp.toPx(), 4.dp.toPx()),
                    size = Size(size.width, size.height),
                    cornerRadius = CornerRadius(0f),
                )
            }
        }
        .border(3.dp, Color(0xFF171614))
        .background(bgColor)

    // Disabled keys get no pointer input, so they fire no callbacks, haptics or sound.
    if (enabled) {
        // Keyed on Unit, the detector is not restarted when onDown or onUp change; it keeps the
        // lambdas seen when it started.
        boxModifier = boxModifier.pointerInput(Unit) {
            // Haptic and sound fire on touch-down. tryAwaitRelease returns on release or gesture
            // cancel, so onUp runs in both cases.
            detectTapGestures(
                onPress = {
                    pressed = true
                    onDown()
                    haptic.perform(view, slotHaptic)
                    sfx.play()
                    tryAwaitRelease()
                    pressed = false
                    onUp()
                }
            )
        }
    }

    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                title,
                color = fgColor,
                fontSize = sSp(12f),
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // Blank subtitles are skipped, leaving the title alone in the column.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = fgColor.copy(alpha = 0.7f),
                    fontSize = sSp(9f),
                    maxLines = 1
                )
            }
        }
    }
}
