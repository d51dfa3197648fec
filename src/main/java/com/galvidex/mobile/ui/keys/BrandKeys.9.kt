package com.galvidex.mobile.ui.keys

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.ui.theme.LocalSkin

/** Round mic key: shows a two-letter label, tints while pressed or lit, and fires onStart then onStop on tap. */
@Composable
fun MicKey(
    label: String,
    lit: Boolean,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val t = LocalSkin.current
    val view = LocalView.current
    val haptic = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    val pressed = remember { mutableStateOf(false) }
    val active = (pressed.value && interactive) || lit
    val border = t.keyBorder

    Box(
        modifier = modifier
            .clip(CircleShape)
            .then(if (active) Modifier.background(t.accent) else Modifier.background(
                Brush.verticalGradient(listOf(t.keyFillLight, t.keyFill))))
            .border(1.dp, border, CircleShape)
            .then(
                if (!interactive) Modifier
                else Modifier.pointerInput(Unit) {
                    detectTapGestures(
                        onPress = {
                            pressed.value = true
                            tryAwaitRelease()
                            pressed.value = false
                        },
                        onTap = {
                            tap(haptic, view, slotHaptic)
                            sfx.keyDown()
                            onStart(); onStop()
                        },
                    )
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Label glyph is hidden while the key is active.
            val body = if (active) t.accentOn else t.textPrimary
            Text(if (active) "" else if (label.take(2).isNotBlank()) label.take(2) else "",
                color = body, fontSize = sSp(14f), fontWeight = FontWeight.Bold)
            if (active) Text("", color = t.accentOn.copy(alpha = .75f), fontSize = sSp(9f))
        }
    }
}
