/*
 * Classifies layout slots into control roles and chooses stock slots to clone for extra controls.
 * controlRole resolves a role in this order: an explicit role, then the widget kind, then the
 * shape, then the motion-source id, then the aspect ratio. That role feeds isRotaryLike,
 * isGrooveFaderLike, hasClickBinding and clone matching. resolveCloneSource narrows the stock
 * candidates by role, falls back to kind and shape, then picks by tone and closest area, and
 * finally defers to preferredStockCloneSource.
 */
package com.galvidex.mobile.preset

import kotlin.math.abs

fun ControlRole.isBidirectional(): Boolean =
    this == ControlRole.FADER_H || this == ControlRole.FADER_V || this == ControlRole.ROTARY

val ControlRole.hasCenterClick: Boolean
    get() = this == ControlRole.ROTARY || this == ControlRole.ANALOG_STICK

fun ControlRole.isFader(): Boolean =
    this == ControlRole.FADER_H || this == ControlRole.FADER_V

fun LayoutSlot.motionSourceId(): ControlId = cloneOf ?: controlId

/**
 * An explicit role always wins; each later check returns on its first match, so reordering them
 * changes the results.
 */
fun LayoutSlot.controlRole(): ControlRole {
    role?.let { return it }
    when (widgetKind) {
        WidgetKind.KNOB_SEAT -> return ControlRole.ROTARY
        WidgetKind.GROOVE_FADER -> return faderRoleByShape()
        WidgetKind.ANALOG_STICK -> return ControlRole.ANALOG_STICK
        WidgetKind.MIC_KEY -> return ControlRole.MIC
        WidgetKind.CROSS_WELL -> return ControlRole.CROSS_PAD
        else -> Unit
    }
    if (shape == KeyShape.WHEEL || (widgetKind == WidgetKind.AUTO && shape == KeyShape.WHEEL)) {
        return ControlRole.ROTARY
    }
    // A clone is classified by the control it copies, so a clone of KNOB is rotary whatever its
    // own id is.
    val rawId = motionSourceId()
    when (rawId) {
        ControlId.KNOB, ControlId.DIAL -> return ControlRole.ROTARY
        ControlId.SCROLL -> {
            if (widgetKind == WidgetKind.KNOB_SEAT || shape == KeyShape.WHEEL) return ControlRole.ROTARY
            return faderRoleByShape()
        }
        ControlId.L1 -> return faderRoleByShape()
        else -> Unit
    }
    // Both the slot's own id and its clone source can make it a hold key.
    if (controlId.isHoldModifier() || rawId.isHoldModifier()) return ControlRole.HOLD_KEY
    return when (widgetKind) {
        WidgetKind.RAISED_KEY, WidgetKind.RUBBER_PILL, WidgetKind.TOOL_BLOCK -> {
            if (isLongAspect()) ControlRole.LONG_KEY else ControlRole.TAP_KEY
        }
        WidgetKind.BRUTAL_CARD -> {
            // Cards use a lower 1.4 ratio than isLongAspect's 1.55; for example w=14, h=10 gives
            // 14 >= 14, so the card is a long key.
            val longCard = shape == KeyShape.PILL_H || w >= h * 1.4f
            if (longCard) ControlRole.LONG_KEY else ControlRole.TAP_KEY
        }
        else -> {
            if (shape == KeyShape.PILL_H || shape == KeyShape.PILL_V || isLongAspect()) {
                ControlRole.LONG_KEY
            } else {
                ControlRole.TAP_KEY
            }
        }
    }
}

private fun LayoutSlot.faderRoleByShape(): ControlRole {
    // An explicit pill shape decides; otherwise a taller-than-wide slot is vertical, and a square
    // slot (w == h) is horizontal.
    return if (shape == KeyShape.PILL_V || (shape != KeyShape.PILL_H && h > w)) {
        ControlRole.FADER_V
    } else {
        ControlRole.FADER_H
    }
}

private fun LayoutSlot.isLongAspect(): Boolean {
    // Clamping the short side avoids multiplying by zero for a zero-sized side; for example w=15,
    // h=10 gives 15 >= 15.5, which is false, so it is not long by aspect.
    val minSide = minOf(w, h).coerceAtLeast(0.01f)
    val maxSide = maxOf(w, h)
    return maxSide >= minSide * 1.55f || shape == KeyShape.PILL_H || shape == KeyShape.PILL_V
}

/**
 * A stock slot can be cloned only if it is enabled, has a positive size, is not itself an extra
 * slot and is not a CROSS_SKIP widget.
 */
fun stockCloneCandidates(defaults: List<LayoutSlot>): List<LayoutSlot> =
    defaults.filter { d ->
        d.enabled && d.w > 0f && d.h > 0f &&
            d.controlId !in ControlId.EXTRA_SLOTS &&
            d.widgetKind != WidgetKind.CROSS_SKIP
    }

/**
 * Prefers the SHORT slot, then the first tap, long or hold key, then the first candidate; it
 * returns null only when no candidate exists.
 */
fun preferredStockCloneSource(defaults: List<LayoutSlot>): ControlId? {
    val pool = stockCloneCandidates(defaults)
    if (pool.isEmpty()) return null
    pool.firstOrNull { it.controlId == ControlId.SHORT }?.let { return it.controlId }
    val actionRoles = setOf(ControlRole.TAP_KEY, ControlRole.LONG_KEY, ControlRole.HOLD_KEY)
    pool.firstOrNull { it.controlRole() in actionRoles }?.let { return it.controlId }
    return pool.first().controlId
}

fun resolveCloneSource(slot: LayoutSlot, defaults: List<LayoutSlot>): ControlId? {
    slot.cloneOf?.let { return it }
    val pool = stockCloneCandidates(defaults)
    if (pool.isEmpty()) return null
    val role = slot.controlRole()
    // If no stock slot shares the role, it falls back to slots with the same widget kind and
    // shape.
    var matches = pool.filter { it.controlRole() == role }
    if (matches.isEmpty()) {
        matches = pool.filter { it.widgetKind == slot.widgetKind && it.shape == slot.shape }
    }
    if (matches.isNotEmpty()) {
        val sameTone = matches.filter { it.tone == slot.tone }
        val byTone = if (sameTone.isNotEmpty()) sameTone else matches
        val area = slot.w * slot.h
        // Same-tone matches are preferred, then the closest area; for a 10x10 slot, a 12x8 match
        // (96) beats a 9x9 match (81).
        byTone.minByOrNull { abs(it.w * it.h - area) }?.controlId?.let { return it }
    }
    return preferredStockCloneSource(defaults)
}

fun LayoutSlot.copyAsSkinExtra(extraId: ControlId, source: LayoutSlot, index: Int): LayoutSlot {
    // Extras are laid out in a four-column grid
    val col = index % 4
    val row = index / 4
    val left = (40f + col * 12f).coerceIn(0f, 90f)
    val top = (36f + row * 16f).coerceIn(0f, 88f)
    // Pinning the source's resolved role keeps the copy's role from depending on the fallback
    // checks.
    val srcRole = source.role ?: source.controlRole()
    return source.copy(
        controlId = extraId,
        cloneOf = source.controlId,
        l = left,
        t = top,
        enabled = true,
        role = srcRole,
        rotationDeg = 0f,
    )
}

fun LayoutSlot.isRotaryLike(): Boolean = controlRole().isBidirectional()

fun LayoutSlot.isGrooveFaderLike(): Boolean = controlRole().isFader()

fun LayoutSlot.hasClickBinding(): Boolean = controlRole().hasCenterClick

/**
 * Extra slots keep their own id; otherwise KNOB, SCROLL and DIAL, as the own id or the clone
 * source, map to their button ids in that priority.
 */
fun LayoutSlot.clickControlId(): ControlId {
    val motionSource = motionSourceId()
    return when {
        controlId in ControlId.EXTRA_SLOTS -> controlId
        motionSource == ControlId.KNOB || controlId == ControlId.KNOB -> ControlId.KNOB_BUTTON
        motionSource == ControlId.SCROLL || controlId == ControlId.SCROLL -> ControlId.SCROLL_BUTTON
        motionSource == ControlId.DIAL || controlId == ControlId.DIAL -> ControlId.DIAL_BUTTON
        else -> controlId
    }
}

/**
 * Only E1 expands to the E1 to E4 arms; any other anchor gets the DPAD list.
 */
fun crossArmControlIds(anchor: ControlId): List<ControlId> = when (anchor) {
    ControlId.E1 -> listOf(ControlId.E1, ControlId.E2, ControlId.E3, ControlId.E4)
    else -> ControlId.DPAD
}

fun btn(id: ControlId, label: String, mods: Array<ModifierKey>, key: Int) =
    ControlBinding(id, KeyAction(mods.toList(), listOf(key), label))

/**
 * By default a long press takes 420 ms and has no long-press action.
 */
fun btn(
    id: ControlId,
    action: KeyAction,
    pressMode: PressMode = PressMode.AUTO,
    longPressAction: KeyAction? = null,
    longPressMs: Int = 420,
) = ControlBinding(
    id,
    action,
    pressMode = pressMode,
    longPressAction = longPressAction,
    longPressMs = longPressMs,
)

fun rot(id: ControlId, plus: KeyAction, minus: KeyAction) =
    ControlBinding(id, plus, minus)

/**
 * With no negative action given, both directions send the plus action.
 */
fun combo(mod: ControlId, control: ControlId, plus: KeyAction, minus: KeyAction? = null) =
    ComboBinding(modifier = mod, controlId = control, action = plus, actionNegative = minus ?: plus)
