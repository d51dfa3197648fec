package com.galvidex.mobile.ui.keys

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.haptics.LocalSlotHaptic
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.ui.symbols.KeyCaption
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.captionInk

// Draws one branded key: a recessed well with a raised face, shadow, press handling and caption.
@Composable
fun WellKey(
    label: String,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
    bold: Boolean = true,
    compact: Boolean = true,
    tone: KeyTone = KeyTone.LIGHT,
    shape: KeyShape = KeyShape.ROUND,
    pressed: Boolean = false,
    accent: Boolean = false,
    enabled: Boolean = true,
    onDown: () -> Unit,
    onUp: () -> Unit,
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val haptic = LocalPingerHaptic.current
    val sfx = LocalPingerSfx.current
    val slotHaptic = LocalSlotHaptic.current
    var press by remember { mutableStateOf(false) }
    // The caller's pressed flag shows the key as pressed even when disabled, but a touch only
    // counts while enabled.
    val active = (press && enabled) || pressed
    val corner = cornerFor(tokens, shape)
    // ROUND and WHEEL faces use 999.dp, which RoundedCornerShape caps at half the side, so they
    // become a pill or circle. Other faces take 85% of the well corner, e.g. 12.dp gives 10.2.dp,
    // to fit inside the well.
    val slot = if (shape == KeyShape.ROUND || shape == KeyShape.WHEEL) 999.dp else corner * 0.85f
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(corner))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFB6B4AF), Color(0xFFC5C3BE), Color(0xFFCFCDC8)),
                ),
            )
            .drawBehind {
                // Inset shading: dark at the top, light at the bottom
                drawRoundRect(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.32f), Color.Transparent, Color.White.copy(alpha = 0.55f)),
                    ),
                    cornerRadius = CornerRadius(corner.toPx()),
                )
            }
            .then(
                if (!enabled) {
                    // Disabled keys take no pointer input, so they give no callbacks, haptic or
                    // sound.
                    Modifier
                } else {
                    // Keyed to Unit, so the gesture loop is not restarted when the key recomposes.
                    Modifier.pointerInput(Unit) {
                        // tryAwaitRelease returns on both release and cancel, so press is cleared
                        // and onUp runs either way. onDown always runs before the haptic and
                        // sound.
                        detectTapGestures(
                            onPress = {
                                press = true
                                onDown()
                                haptic.perform(view, slotHaptic)
                                sfx.playDown()
                                tryAwaitRelease()
                                press = false
                                onUp()
                            },
                        )
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Face
        Box(
            modifier = Modifier
                .fillMaxSize(0.78f)
                .offset(y = if (active) sDp(2.dp) else 0.dp)
                .then(
                    if (active) {
                        // The pressed face drops its shadow and moves down 2.dp, so it looks sunk
                        // into the well.
                        Modifier
                    } else {
                        Modifier.shadow(
                            elevation = 5.dp,
                            shape = RoundedCornerShape(slot),
                            ambientColor = tokens.dropShadow,
                            spotColor = tokens.dropShadow,
                        )
                    },
                )
                .clip(RoundedCornerShape(slot))
                .background(faceBrush(tokens, tone, active, accent))
                .drawBehind { drawInsetFace(tokens, slot, active) },
            contentAlignment = Alignment.Center,
        ) {
            // Accent ink takes priority over the pressed ink, so accent keys keep their caption
            // colour while held.
            val ink = when {
                accent -> tokens.accentOn
                active -> tokens.textMuted
                else -> captionInk(tokens, tone)
            }
            // Labels of one or two characters may not shrink below 13sp; longer labels may go down
            // to 11sp.
            KeyCaption(
                label = label,
                subLabel = subLabel,
                color = ink,
                bold = bold,
                compact = compact,
                modifier = Modifier.padding(horizontal = sDp(4.dp), vertical = sDp(2.dp)),
                minTextSize = if (label.length <= 2) sSp(13f) else sSp(11f),
            )
        }
    }
}
