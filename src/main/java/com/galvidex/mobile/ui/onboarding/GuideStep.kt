package com.galvidex.mobile.ui.onboarding

/**
 * One step of the guide. [targets] are the coach target keys the step
 * points at; [scrollInto] names a target to bring into view for the step.
 * [warnTitle]/[warn] and [note] are optional notes shown with the step.
 */
internal data class GuideStep(
    val title: String,
    val body: String,
    val slot: Slot,
    val gesture: GestureDir? = null,
    val ghost: GhostEdge? = null,
    val targets: List<String> = emptyList(),
    val wantsSheet: Boolean = false,
    val scrollInto: String? = null,
    val optional: Boolean = false,
    val required: Boolean = false,
    val warnTitle: String? = null,
    val warn: String? = null,
    val note: String? = null,
    val nextLabel: String? = null,
)
