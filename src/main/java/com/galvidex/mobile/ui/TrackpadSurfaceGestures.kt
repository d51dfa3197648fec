/*
 * Turns one touch gesture on a trackpad surface into mouse and keyboard callbacks. One finger
 * moves the cursor, two or more fingers scroll in whole wheel notches, and a fast enough swipe
 * after three or more fingers have touched sends a key combo picked by the profile. A lift within
 * the tap timeout with no counted movement becomes a click. The first-down position of each finger
 * is kept in a map that never shrinks. The loop ends on full lift or after a shortcut, and then
 * drains events until every finger is up.
 */
package com.galvidex.mobile.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.galvidex.mobile.preset.TrackpadGestureProfile
import kotlin.math.hypot

internal suspend fun AwaitPointerEventScope.trackpadSurfaceGestures(
  onMouseButton: (Int, Boolean) -> Unit,
  onHapticTick: () -> Unit,
  profile: TrackpadGestureProfile,
  onKeyComboShortcut: (List<String>, List<Int>) -> Unit,
  sensitivity: Float,
  naturalScroll: Boolean,
  onMouseWheel: (Int) -> Unit,
  onMouseMove: (Int, Int) -> Unit,
) {
  val first = awaitFirstDown(requireUnconsumed = false)
  // Holds each finger's first-down position, so lifted fingers still count toward the finger
  // totals.
  val pointerPositions = mutableMapOf(first.id to first.position)
  val gestureStart = System.currentTimeMillis()
  var maxActive = 1
  var movedEnough = false
  var scrollAccum = 0f
  val scrollNotch = 28f
  val moveMin = 12f
  val tapTimeout = 280L
  val shortcutMinFingers = 3

  var event = awaitPointerEvent()
  while (true) {
    val pressed = event.changes.filter { it.pressed }
    pressed.forEach { p ->
      if (!pointerPositions.containsKey(p.id)) {
        pointerPositions[p.id] = p.position
      }
    }
    maxActive = maxOf(maxActive, pressed.size, pointerPositions.size)

    if (pressed.isEmpty()) {
      val elapsed = System.currentTimeMillis() - gestureStart
      // A tap needs no counted movement and a lift within 280 ms of the first down.
      if (!movedEnough && elapsed <= tapTimeout) {
        // Multi-finger tap clicks button 2, single-finger tap clicks button 1
        val button = if (maxActive >= 2) 2 else 1
        onMouseButton(button, true)
        onMouseButton(button, false)
        onHapticTick()
      }
      break
    }

    // Counts every finger seen during the gesture, so three touches over time qualify even if only
    // two are still down.
    if (pointerPositions.size >= shortcutMinFingers && pressed.size >= 2) {
      val pan = pressed.fold(Offset.Zero) { acc, p -> acc + p.positionChange() } / pressed.size.toFloat()
      val panDist = hypot(pan.x.toDouble(), pan.y.toDouble())
      // The threshold applies to the average change in one event, so a slow swipe never triggers a
      // shortcut.
      if (panDist > 18.0) {
        // Three-finger swipe sends a system shortcut (keys are HID usage codes)
        when (profile) {
          TrackpadGestureProfile.WINDOWS -> {
            // Windows reads the vertical axis and Mac the horizontal one. A swipe under moveMin on
            // that axis sends nothing but still ends the loop.
            if (pan.y < -moveMin) {
              onKeyComboShortcut(listOf("GUI"), listOf(0x2B))
            } else if (pan.y > moveMin) {
              onKeyComboShortcut(listOf("GUI"), listOf(0x07))
            }
          }
          TrackpadGestureProfile.MAC -> {
            if (pan.x < -moveMin) {
              onKeyComboShortcut(listOf("CTRL"), listOf(0x50))
            } else if (pan.x > moveMin) {
              onKeyComboShortcut(listOf("CTRL"), listOf(0x4F))
            }
          }
          else -> Unit
        }
        pressed.forEach { it.consume() }
        event = awaitPointerEvent()
        break
      }
    }
    if (pressed.size >= 2) {
      val pan = pressed.fold(Offset.Zero) { acc, p -> acc + p.positionChange() } / pressed.size.toFloat()
      if (kotlin.math.abs(pan.x) > 0.5f || kotlin.math.abs(pan.y) > 0.5f) {
        scrollAccum += pan.y * sensitivity
        // toInt truncates toward zero. An accumulator of 60 gives 2 notches and leaves 4, and -60
        // gives -2 and leaves -4.
        var notches = (scrollAccum / scrollNotch).toInt()
        if (notches != 0) {
          scrollAccum -= notches * scrollNotch
          if (naturalScroll) {
            notches = -notches
          }
          onMouseWheel(notches)
        }
        movedEnough = true
      }
      pressed.forEach { it.consume() }
    } else {
      // Cannot be empty here, because an empty pressed list already broke out above.
      val p = pressed.first()
      val d = p.positionChange()
      if (kotlin.math.abs(d.x) > 0.35f || kotlin.math.abs(d.y) > 0.35f) {
        val prev = pointerPositions[p.id] ?: p.position
        // Distance is measured from the first-down point, so slow drift past 12 px still blocks a
        // tap.
        if (hypot((p.position.x - prev.x).toDouble(), (p.position.y - prev.y).toDouble()) > moveMin) {
          movedEnough = true
        }
        // Truncation drops any scaled delta below one, and the remainder is not carried to the
        // next event.
        val dx = (d.x * sensitivity).toInt()
        val dy = (d.y * sensitivity).toInt()
        if (dx != 0 || dy != 0) {
          onMouseMove(dx, dy)
        }
      }
      p.consume()
    }
    event = awaitPointerEvent()
  }

  // Swallow the rest of the gesture until every finger has lifted
  while (event.changes.any { it.pressed }) {
    event.changes.forEach { it.consume() }
    event = awaitPointerEvent()
  }
}
