/*
 * Builds the full-screen trackpad: a gesture surface fills the screen and passes touch input to
 * the mouse, wheel, shortcut and haptic callbacks, with an optional header and settings panel
 * drawn on top of it. Before anything is drawn, the stored gesture profile is turned into a
 * concrete one from the host target. The settings block does not change prefs itself. It reports
 * each change through callbacks, so the caller must pass updated prefs back in for the chips to
 * change state.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.TrackpadGestureProfile
import com.galvidex.mobile.preset.TrackpadPrefs
import com.galvidex.mobile.ui.theme.AccentBlue
import com.galvidex.mobile.ui.theme.PanelBg
import com.galvidex.mobile.ui.theme.TextMuted
import com.galvidex.mobile.ui.theme.TextPrimary

/**
 * Полноэкранный тачпад: поверхность жестов, заголовок с каналом и необязательная панель настроек.
 */
@Composable
fun TrackpadScreen(
    state: UiState,
    prefs: TrackpadPrefs,
    onBack: () -> Unit,
    onMove: (dx: Int, dy: Int) -> Unit,
    onButton: (buttonMask: Int, down: Boolean) -> Unit,
    onScroll: (delta: Int) -> Unit,
    onShortcut: (modifiers: List<String>, keys: List<Int>) -> Unit = { _, _ -> },
    onTrackpadSensitivity: (Float) -> Unit = {},
    onTrackpadNaturalScroll: (Boolean) -> Unit = {},
    onTrackpadGestureProfile: (TrackpadGestureProfile) -> Unit = {},
    onTickHaptic: () -> Unit = {},
    /** Скрывает заголовок и панель настроек. */
    hideHeader: Boolean = false,
    showSettings: Boolean = false,
    mouseChannelLabel: String = "—",
    modifier: Modifier = Modifier,
) {
    // Both MAC and IOS hosts count as Mac-like; this only matters when the stored profile is
    // FOLLOW_HOST.
    val isMacHost = state.hostTarget == HostTarget.MAC || state.hostTarget == HostTarget.IOS
    // Only the exact labels "WiFi" and "BT" count as wireless; any other label, including the
    // default "—", shows the HID warning below.
    val isWirelessChannel = mouseChannelLabel == "WiFi" || mouseChannelLabel == "BT"
    // FOLLOW_HOST never reaches the surface; it is replaced by a concrete profile. For example,
    // FOLLOW_HOST with an IOS host gives MAC, and FOLLOW_HOST with any other host gives WINDOWS;
    // WINDOWS or MAC pass through unchanged.
    val profile = when (prefs.gestureProfile) {
        TrackpadGestureProfile.FOLLOW_HOST -> {
            if (isMacHost) TrackpadGestureProfile.MAC else TrackpadGestureProfile.WINDOWS
        }
        else -> prefs.gestureProfile
    }

    // Box stacks its children in order, so the surface is drawn first and the header and settings
    // panel appear above it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PanelBg),
    ) {
        // The surface gets the resolved profile, not prefs.gestureProfile, so it never has to
        // handle FOLLOW_HOST.
        TrackpadSurface(
            modifier = Modifier.fillMaxSize(),
            sensitivity = prefs.sensitivity,
            naturalScroll = prefs.naturalScroll,
            profile = profile,
            onMouseMove = onMove,
            onMouseButton = onButton,
            onMouseWheel = onScroll,
            onKeyComboShortcut = onShortcut,
            onHapticTick = onTickHaptic,
        )
        // hideHeader also suppresses the settings panel, because the condition below checks it
        // too.
        if (!hideHeader) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .align(Alignment.TopStart),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onBack) { Text(stringResource(R.string.back_list), color = TextPrimary) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = stringResource(R.string.trackpad_title),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The default label "—" means no channel and is shown in the warning colour
                    // instead of the muted one.
                    Text(
                        text = stringResource(R.string.trackpad_channel, mouseChannelLabel),
                        color = if (mouseChannelLabel == "—") Color(0xFFFF8A80) else TextMuted,
                        fontSize = 10.sp,
                    )
                    // This also shows when the label is "—", so the missing-channel state gets
                    // both warnings.
                    if (!isWirelessChannel) {
                        Text(
                            text = stringResource(R.string.trackpad_need_hid),
                            color = Color(0xFFFF8A80),
                            fontSize = 10.sp,
                        )
                    }
                }
                // Fixed-width spacer taking the right-hand slot, so SpaceBetween places the title
                // column between it and the back button.
                Spacer(Modifier.width(64.dp))
            }
        }
        // The panel needs showSettings and a visible header; showSettings alone does nothing while
        // hideHeader is true.
        if (showSettings && !hideHeader) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(PanelBg.copy(alpha = 0.92f))
                    .padding(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The callbacks go straight through; the block reads prefs and does not store
                // profile or scroll choices itself.
                TrackpadSettingsBlock(
                    prefs = prefs,
                    onSensitivity = onTrackpadSensitivity,
                    onNaturalScroll = onTrackpadNaturalScroll,
                    onGestureProfile = onTrackpadGestureProfile,
                )
            }
        }
    }
}

/**
 * Empty box whose only job is pointer input. pointerInput is keyed on sensitivity, naturalScroll
 * and profile: changing any of them restarts the input coroutine so the handler sees the new
 * values. The callbacks are not keys, so a new callback lambda is picked up only when one of those
 * three values changes.
 */
@Composable
fun TrackpadSurface(
    modifier: Modifier = Modifier,
    sensitivity: Float,
    naturalScroll: Boolean,
    profile: TrackpadGestureProfile,
    onMouseMove: (Int, Int) -> Unit,
    onMouseButton: (Int, Boolean) -> Unit,
    onMouseWheel: (Int) -> Unit,
    onKeyComboShortcut: (List<String>, List<Int>) -> Unit,
    onHapticTick: () -> Unit,
) {
    Box(
        modifier = modifier.pointerInput(sensitivity, naturalScroll, profile) {
            // awaitEachGesture runs the block once per gesture, from the first pointer down until
            // every pointer is up, then waits for the next gesture.
            awaitEachGesture { trackpadSurfaceGestures(onMouseButton, onHapticTick, profile, onKeyComboShortcut, sensitivity, naturalScroll, onMouseWheel, onMouseMove) }
        },
    )
}

/**
 * Sensitivity is mirrored in local state so the slider moves smoothly while dragging. The chips
 * read prefs directly, so their highlight changes only after the caller supplies new prefs.
 */
@Composable
fun TrackpadSettingsBlock(
    prefs: TrackpadPrefs,
    onSensitivity: (Float) -> Unit,
    onNaturalScroll: (Boolean) -> Unit,
    onGestureProfile: (TrackpadGestureProfile) -> Unit,
) {
    // Keyed on prefs.sensitivity, so an outside change to the stored value resets the local copy;
    // the local copy keeps the slider responsive between callbacks.
    var sensitivity by remember(prefs.sensitivity) { mutableFloatStateOf(prefs.sensitivity) }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.edit_trackpad_settings),
            color = TextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Two decimals in the default locale; for example, 1.234 shows as "1.23", and some locales
        // use a comma as the separator.
        Text(
            text = "${stringResource(R.string.trackpad_sensitivity)} · ${"%.2f".format(sensitivity)}",
            color = TextMuted,
            fontSize = 11.sp,
        )
        // onSensitivity fires on every drag step, not only on release; values stay within 0.35 to
        // 2.5.
        Slider(
            value = sensitivity,
            onValueChange = {
                sensitivity = it
                onSensitivity(it)
            },
            valueRange = 0.35f..2.5f,
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The tap sends the negation of the current prefs value, so the new state comes from
            // prefs and not from the chip.
            Chip(
                label = stringResource(R.string.trackpad_natural_scroll),
                selected = prefs.naturalScroll,
                onClick = { onNaturalScroll(!prefs.naturalScroll) },
            )
            // The three profile chips act as a radio group by comparing against
            // prefs.gestureProfile; tapping the chip already selected sends the same profile
            // again.
            Chip(
                label = stringResource(R.string.trackpad_gesture_follow),
                selected = prefs.gestureProfile == TrackpadGestureProfile.FOLLOW_HOST,
                onClick = { onGestureProfile(TrackpadGestureProfile.FOLLOW_HOST) },
            )
            Chip(
                label = stringResource(R.string.trackpad_gesture_win),
                selected = prefs.gestureProfile == TrackpadGestureProfile.WINDOWS,
                onClick = { onGestureProfile(TrackpadGestureProfile.WINDOWS) },
            )
            Chip(
                label = stringResource(R.string.trackpad_gesture_mac),
                selected = prefs.gestureProfile == TrackpadGestureProfile.MAC,
                onClick = { onGestureProfile(TrackpadGestureProfile.MAC) },
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(text = stringResource(R.string.trackpad_hint), color = TextMuted, fontSize = 11.sp)
    }
}

/**
 * Selectable text pill. clip comes before background, so the highlight is rounded. clickable comes
 * before padding, so the padded area also takes taps and the ripple stays inside the rounded
 * shape.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) AccentBlue.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (selected) AccentBlue else TextMuted,
        fontSize = 11.sp,
    )
}
