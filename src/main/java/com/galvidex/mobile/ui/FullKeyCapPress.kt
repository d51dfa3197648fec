/*
 * Runs a single key press: it marks the key pressed, calls onDown, fires a tap haptic, and then
 * suspends until the gesture ends.
 */
package com.galvidex.mobile.ui

import android.view.View
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.SlotHaptic

// Holds the key pressed until the gesture is released or cancelled.
internal suspend inline fun PressGestureScope.fullKeyCapPress(
	offset: Offset,
	onDown: () -> Unit,
	haptic: HapticFeedbackHelper?,
	view: View,
	slotHaptic: SlotHaptic,
	onUp: () -> Unit,
	pressed: MutableState<Boolean>,
) {
	pressed.value = true
	onDown()
	// haptic may be null because tap is called on the nullable helper.
	haptic.tap(view, slotHaptic)
	try {
		tryAwaitRelease()
	} finally {
		// A finally block runs on release, on cancellation and on a thrown exception, so every
		// onDown gets a matching onUp.
		pressed.value = false
		onUp()
	}
}
