/*
 * Turns a tap or clock request into one vibrator stroke, or into platform haptic feedback on an
 * optional View when no stroke is played. tickTap and tickClock choose the level (the per-call
 * override, else the shared intensity) and drop the call when disabled or OFF. They then hand off
 * to vibrateLevel, which builds the effect through buildEffect and paramsFor. test briefly
 * rewrites intensity and enabled around a tickTap call, so it relies on tickTap reading those
 * fields.
 */
package com.galvidex.mobile.haptics

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View
import com.galvidex.mobile.hid.OemHidProfile
import com.galvidex.mobile.preset.HapticIntensity
import java.util.concurrent.atomic.AtomicLong

/**
 * Slot tap and clock haptic strokes. When the motor cannot play a stroke, falls back to
 * platform haptic feedback on the given [View].
 */
class HapticFeedbackHelper(context: Context) {

    private val appContext = context.applicationContext
    private val vibrator: Vibrator? = resolveVibrator(appContext)
    /**
     * elapsedRealtime ms of the last clock tick that passed the throttle. Starting at 0, the first
     * tick passes unless fewer than the minimum interval ms have passed since boot.
     */
    private val lastClockMs = AtomicLong(0L)

    @Volatile
    var intensity: HapticIntensity = HapticIntensity.MEDIUM

    @Volatile
    var enabled: Boolean = true

    fun hasVibrator(): Boolean = vibrator?.hasVibrator() == true

    /** Standard tactile slot tick; falls back to a keyboard tap on [view] if the motor stroke did not fire. */
    fun tickTap(view: View? = null, intensityOverride: HapticIntensity? = null) {
        val level = intensityOverride ?: intensity
        if (!enabled || level == HapticIntensity.OFF) return
        // True means vibrate was called. Only false (no motor, no effect, or an exception) reaches
        // the keyboard-tap fallback.
        if (vibrateLevel(level, clock = false)) return
        view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /**
     * Compact motor clock tick, throttled by the OEM minimum interval; falls back to a clock tick
     * on [view] if the motor stroke did not fire.
     */
    fun tickClock(view: View? = null, intensityOverride: HapticIntensity? = null) {
        val level = intensityOverride ?: intensity
        if (!enabled || level == HapticIntensity.OFF) return
        val minInterval = OemHidProfile.hapticClockMinIntervalMs()
        // A minimum of 0 or less disables throttling. With 40, a last stroke at 1000 and a tick at
        // 1030 gives 30 < 40, so the tick is dropped with no View fallback either. The timestamp
        // is stored before the stroke is tried, so a failed stroke still starts the window.
        if (minInterval > 0L) {
            val now = SystemClock.elapsedRealtime()
            val last = lastClockMs.get()
            if (now - last < minInterval) return
            lastClockMs.set(now)
        }
        if (vibrateLevel(level, clock = true)) return
        view?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    /** Plays a tap tick at the current intensity, or at MEDIUM while haptics are OFF. */
    fun test() {
        // Restored afterwards so the test never changes the saved setting or [enabled].
        val savedIntensity = intensity
        val savedEnabled = enabled
        if (intensity == HapticIntensity.OFF) {
            intensity = HapticIntensity.MEDIUM
            enabled = true
        }
        tickTap()
        intensity = savedIntensity
        enabled = savedEnabled
    }

    private fun vibrateLevel(level: HapticIntensity, clock: Boolean): Boolean {
        val vib = vibrator ?: return false
        if (!vib.hasVibrator()) return false
        // Exceptions while building or playing the effect become false, so callers fall back to
        // View feedback.
        return runCatching {
            val effect = buildEffect(level, clock, vib.hasAmplitudeControl()) ?: return@runCatching false
            vib.vibrate(effect)
            true
        }.getOrDefault(false)
    }

    private fun buildEffect(
        level: HapticIntensity,
        clock: Boolean,
        hasAmplitude: Boolean,
    ): VibrationEffect? {
        // Without amplitude control on API 29+, predefined effects replace durations. Strong taps
        // use a two-pulse waveform (off 0, on 55, off 35, on 90 ms; -1 means no repeat), while
        // strong clocks use the heavy click.
        if (!hasAmplitude && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return when {
                clock -> when (level) {
                    HapticIntensity.OFF -> null
                    HapticIntensity.LIGHT -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
                    HapticIntensity.MEDIUM -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                    HapticIntensity.STRONG -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
                }
                else -> when (level) {
                    HapticIntensity.OFF -> null
                    HapticIntensity.LIGHT -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
                    HapticIntensity.MEDIUM -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                    HapticIntensity.STRONG ->
                        VibrationEffect.createWaveform(longArrayOf(0, 55, 35, 90), -1)
                }
            }
        }

        // Reached with amplitude control, or without it below API 29. Example: an
        // amplitude-capable MEDIUM tap is 24 ms at 160, and a clock is 16 ms at 160.
        val (durationMs, amplitude) = paramsFor(level, hasAmplitude, clock)
        if (durationMs <= 0L || amplitude <= 0) return null
        if (!hasAmplitude && level == HapticIntensity.STRONG && !clock) {
            return VibrationEffect.createWaveform(longArrayOf(0, 55, 35, 90), -1)
        }
        if (!hasAmplitude && level == HapticIntensity.STRONG && clock) {
            return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        // Without amplitude control, the 1 from paramsFor only passes the check above. The stroke
        // plays at DEFAULT_AMPLITUDE, so duration alone carries the level; for example, a LIGHT
        // clock is 12 ms.
        val amp = if (hasAmplitude) amplitude else VibrationEffect.DEFAULT_AMPLITUDE
        return VibrationEffect.createOneShot(durationMs, amp)
    }

    companion object {
        private fun resolveVibrator(context: Context): Vibrator? {
            // VibratorManager exists from API 31. Older releases use the deprecated vibrator
            // service, where the as? cast yields null instead of throwing.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        }

        /**
         * Returns duration ms paired with an amplitude. OFF gives 0 to 0, which buildEffect turns
         * into no effect. At the same level, a tap stroke is always longer than a clock stroke.
         */
        private fun paramsFor(
            intensity: HapticIntensity,
            hasAmplitude: Boolean,
            clock: Boolean,
        ): Pair<Long, Int> = if (!hasAmplitude) {
            when (intensity) {
                HapticIntensity.OFF -> 0L to 0
                HapticIntensity.LIGHT -> (if (clock) 12L else 18L) to 1
                HapticIntensity.MEDIUM -> (if (clock) 28L else 45L) to 1
                HapticIntensity.STRONG -> (if (clock) 48L else 100L) to 1
            }
        } else {
            when (intensity) {
                HapticIntensity.OFF -> 0L to 0
                HapticIntensity.LIGHT -> (if (clock) 10L else 14L) to 55
                HapticIntensity.MEDIUM -> (if (clock) 16L else 24L) to 160
                HapticIntensity.STRONG -> (if (clock) 28L else 48L) to 255
            }
        }
    }
}
