/*
 * Provides a KeySoundPlayer through Compose composition with a default of null, plus null-safe
 * extensions so UI code can play sounds without first checking for a player.
 */
package com.galvidex.mobile.sfx

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalPingerSfx: ProvidableCompositionLocal<KeySoundPlayer?> = staticCompositionLocalOf<KeySoundPlayer?> { null }

fun KeySoundPlayer?.keyDown() {
    this?.playKeyDown()
}

fun KeySoundPlayer?.keyUp() {
    this?.playKeyUp()
}

fun KeySoundPlayer?.keyTap() {
    this?.playKeyTap()
}

fun KeySoundPlayer?.scrollTick() {
    this?.playScrollTick()
}
