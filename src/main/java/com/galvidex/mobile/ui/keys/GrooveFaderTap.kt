/*
 * Runs the caller's tap action on each tap, then plays the tap haptic and the key-down sound.
 */
package com.galvidex.mobile.ui.keys

import android.view.View

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.galvidex.mobile.haptics.HapticFeedbackHelper
import com.galvidex.mobile.haptics.tap
import com.galvidex.mobile.preset.SlotHaptic
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.keyDown

internal suspend fun PointerInputScope.grooveFaderTap(
    onTap: () -> Unit,
    haptic: HapticFeedbackHelper,
    view: View,
    slotHaptic: SlotHaptic,
    sfx: KeySoundPlayer,
) {
    // Only onTap is given, so presses, long presses and double taps get no callback here.
    detectTapGestures(
        onTap = {
            onTap()
            tap(haptic, view, slotHaptic)
            keyDown(sfx)
        },
    )
}
