package com.galvidex.mobile.ui.keys

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galvidex.mobile.preset.KeyShape
import com.galvidex.mobile.preset.KeyTone

/**
 * Light, horizontal pill-shaped raised key.
 */
@Composable
fun RubberPill(
    label: String,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
    enabled: Boolean = true,
    selected: Boolean = true,
    pressed: Boolean = false,
    highlighted: Boolean = true,
    onDown: () -> Unit,
    onUp: () -> Unit,
) = RaisedKey(
    label = label,
    modifier = modifier,
    subLabel = subLabel,
    enabled = enabled,
    selected = selected,
    tone = KeyTone.LIGHT,
    shape = KeyShape.PILL_H,
    pressed = pressed,
    flat = false,
    highlighted = highlighted,
    onDown = onDown,
    onUp = onUp,
)
