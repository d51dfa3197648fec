package com.galvidex.mobile.ui.keys

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.ui.symbols.KeyCaption
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PanelTokens
import com.galvidex.mobile.ui.theme.SkinTokens
import com.galvidex.mobile.ui.theme.captionInk

/**
 * [RaisedKey] — a pressable, physical key face. FULLY skin-driven:
 *
 *  - **Finish** ([SkinTokens.finish]) sets how the face *reads*:
 *    HARD_FLAT/BRUTAL → a hard offset shadow drawn behind the face; FLAT →
 *    no elevation; any other finish → a soft drop-shadow lift.
 *  - **Caption** colours come from [captionInk] (tone-aware) unless the key is
 *    an accent key or pressed.
 *  - The face is filled by [faceBrush] and overlaid by [drawInsetFace].
 *  - **Press** shifts the unit down by [PanelTokens.pressShift]; a resting hard
 *    key sits offset by the skin's hard shadow offset.
 *  - [shape] sets the corner radius; [tone] feeds the face and caption colours.
 */
@Composable
fun RaisedKey(
    label: String,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
    bold: Boolean = true,
    small: Boolean = true,
    tone: KeyTone = KeyTone.LIGHT,
    shape: KeyShape = KeyShape.ROUND,
    forcedPressed: Boolean = false,
    accent: Boolean = false,
    interactive: Boolean = true,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    val t = LocalSkin.current
    val view = LocalView.current
    val haptic = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    val pressed = remember { mutableStateOf(false) }
    // && binds before ||, so a real touch counts only when interactive, while forcedPressed shows
    // the pressed look even on a non-interactive key.
    val down = pressed.value && interactive || forcedPressed

    val brutal = t.finish == KeyFinish.HARD_FLAT || t.finish == KeyFinish.BRUTAL
    val hardOff = sDp(t.hardShadowOffset)
    val press = sDp(PanelTokens.pressShift)
    val border = sDp(t.keyBorderWidth)

    val corner = cornerFor(t, shape)

    // ── Offset — pressed keys dip by pressShift; resting hard keys sit at the
    //    hard shadow offset ──
    val shiftX = if (brutal && !down) hardOff else 0.dp
    // Pressed takes precedence over the hard offset, e.g. with a 4dp offset and 2dp shift a hard
    // key rests at (4,4) and dips to (0,2).
    val shiftY = when {
        down -> press
        brutal -> hardOff
        else -> 0.dp
    }

    // ── Elevation per finish (when not pressed) ──
    val shadow = when {
        // A pressed key drops all elevation so it reads as pushed flat.
        down -> Modifier
        brutal -> Modifier.drawBehind {
            val o = hardOff.toPx()
            drawRoundRect(
                color = t.dropShadow.copy(alpha = 1f),
                topLeft = Offset(o, o),
                size = Size(size.width, size.height),
                cornerRadius = CornerRadius(corner.toPx())
            )
        }
        // Soft lift never goes below the scaled 4dp, even when dropY is smaller.
        t.finish != KeyFinish.FLAT -> Modifier.shadow(
            elevation = sDp(t.dropY).coerceAtLeast(sDp(4.dp)), shape = RoundedCornerShape(corner),
            ambientColor = t.dropShadow, spotColor = t.dropShadow
        )
        else -> Modifier
    }

    // Order matters: the offset moves the shadow with the face, and the shadow comes before clip
    // so it is not clipped away.
    val faceModifier = modifier
        .offset(shiftX, shiftY)
        .then(shadow)
        .clip(RoundedCornerShape(corner))
        .background(faceBrush(t, tone, down, accent))
        .then(if (border > 0.dp) Modifier.border(border, t.keyBorder, RoundedCornerShape(corner)) else Modifier)
        .drawBehind { drawInsetFace(t, corner, down) }
        .then(
            if (interactive) Modifier.pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        pressed.value = true; onDown()
                        haptic?.fire(view) ?: slotHaptic?.tap()
                        sfx?.press()
                        try {
                            awaitRelease()
                        } finally {
                            // Runs in finally so a cancelled gesture still clears the pressed
                            // state and still calls onUp, keeping onDown and onUp paired.
                            pressed.value = false; onUp()
                        }
                    }
                )
            } else Modifier
        )

    // Centered caption; colour follows accent, pressed state and tone.
    Box(modifier = faceModifier, contentAlignment = Alignment.Center) {
        val labelColor = when {
            // Accent colour wins over the pressed colour.
            accent -> t.accentOn
            down -> t.textMuted
            else -> captionInk(t, tone)
        }
        // Labels of two characters or fewer get 13 instead of 11.
        KeyCaption(label, subLabel, labelColor, bold, small, Modifier.padding(horizontal = sDp(4.dp), vertical = sDp(2.dp)),
            pixelSize = if (label.length <= 2) sSp(13f) else sSp(11f))
    }
}
