/*
 * Turns raw pointer events on the pad into one session per finger, kept in the shared map keyed by
 * pointer id. A new press on a slot starts a session, each later move while pressed advances it
 * with the position change, and the release removes and ends it. An Exit event counts as a release
 * but fires no click. Callbacks are read from their State holders at each event, so the newest
 * lambdas are used.
 */
package com.galvidex.mobile.ui

import android.view.View
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.sfx.keyDown
import com.galvidex.mobile.sfx.keyUp
import com.galvidex.mobile.sfx.scrollTick

/**
 * Tracks every finger on the pad: a press on a slot starts a session, dragging
 * advances it and releasing ends it.
 */
internal suspend fun PointerInputScope.trackPointers(
	activeFingerSessions: MutableMap<PointerId, FingerSession>,
	latestSlots: State<List<LayoutSlot>>,
	motions: Map<ControlId, SpecMotion>,
	latestDefaults: State<List<LayoutSlot>>,
	motionBridge: SpecHtmlMotionBridge,
	latestDown: State<(ControlId) -> Unit>,
	latestDelta: State<(ControlId, Int) -> Unit>,
	latestMotions: State<Map<ControlId, SpecMotion>>,
	latestUp: State<(ControlId) -> Unit>,
	latestClick: State<(ControlId) -> Unit>,
	view: View,
	sfx: KeySoundPlayer?,
) {
	// The canvas size is read once, when tracking starts, and every hit test and session in this
	// loop uses these values.
	val canvasW = size.width.toFloat()
	val canvasH = size.height.toFloat()
	val twoPi = 6.2831855f
	// Sessions left from an earlier run are dropped, so a stale pointer id can't block a new
	// press.
	activeFingerSessions.clear()

	// Returns null when no current slot lies under the point; otherwise it pairs the slot with its
	// resolved kind and its pixel rect.
	fun hitSlot(x: Float, y: Float): HitSlot? {
		val slot = latestSlots.value.hitSlotAt(x, y, canvasW, canvasH) ?: return null
		return HitSlot(slot, resolveKind(slot), slotRectPx(slot, canvasW, canvasH))
	}

	awaitPointerEventScope {
		while (true) {
			val event = awaitPointerEvent(PointerEventPass.Main)
			// True when the pointer left the pad; such releases are treated as cancels.
			val tooLong = event.type == PointerEventType.Exit

			for (change in event.changes) {
				val wasPressed = change.previousPressed
				// On Exit, a finger that is still down is forced to not pressed, so it takes the
				// release branch.
				val isPressed = change.pressed && !tooLong

				when {
					isPressed && !wasPressed -> {
						// Finger down: start a session only if this pointer is not already tracked.
						if (change.id in activeFingerSessions) continue
						val hit = hitSlot(change.position.x, change.position.y)
						// A press that misses every slot is consumed but gets no session, so its
						// later moves and its release are skipped.
						if (hit == null) { change.consume(); continue }
						
						val session = startFingerSession(
							hit = hit,
							downPos = change.position,
							cw = canvasW,
							ch = canvasH,
							motions = motions,
							defaultSlots = latestDefaults.value,
							motionBridge = motionBridge,
							onDown = latestDown.value,
							haptic = {
								view.tickTap()
								sfx.keyDown()
							},
						)
						activeFingerSessions[change.id] = session
						change.consume()
					}

					isPressed && wasPressed -> {
						// Finger moved: advance its session, if it has one.
						val session =
							activeFingerSessions[change.id] ?: continue
						// This is the offset from this pointer's previous position.
						val delta = change.positionChange()
						advanceFingerSession(
							session = session,
							pos = change.position,
							delta = delta,
							cw = canvasW,
							ch = canvasH,
							twoPi = twoPi,
							motions = motions,
							motionBridge = motionBridge,
							onDelta = latestDelta.value,
							hapticClock = {
								view.tickClock()
								sfx.scrollTick()
							},
						)
						change.consume()
					}

					!isPressed && wasPressed -> {
						// Removing the session first frees the pointer id, so a later press with
						// the same id can start a new session.
						val session = activeFingerSessions.remove(change.id)
						if (session != null) {
							// For example, a finger held on a slot when an Exit event arrives
							// reaches this branch with tooLong true, so the session ends with a
							// no-op click.
							val click = if (tooLong) {
								// A release caused by leaving the pad doesn't fire the click.
								{ _: ControlId -> }
							} else {
								latestClick.value
							}
							endFingerSession(
								session = session,
								defaultSlots = latestDefaults.value,
								motionBridge = motionBridge,
								motions = latestMotions.value,
								onUp = latestUp.value,
								onClick = click,
								haptic = {
									view.tickTap()
									sfx.keyUp()
								},
							)
							change.consume()
						}
					}

					else -> Unit
				}
			}
		}
	}
}
