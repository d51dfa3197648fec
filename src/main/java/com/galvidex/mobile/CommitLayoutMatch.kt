/*
 * Checks whether a phone layout's enabled extra-slot controls and its enabled control ids exactly
 * equal the wanted sets.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.PhoneLayout

internal fun commitLayoutMatches(
    layout: PhoneLayout,
    wantExtras: Set<ControlId>,
    wantIds: Set<ControlId>,
): Boolean {
    val haveExtras = layout.slots
        .filter { it.controlId in ControlId.EXTRA_SLOTS && it.enabled }
        .map { it.controlId }
        .toSet()
    val haveIds = layout.slots.filter { it.enabled }.map { it.controlId }.toSet()
    // Set equality ignores slot order and repeated ids, but any extra or missing enabled control
    // fails the match.
    return haveExtras == wantExtras && haveIds == wantIds
}
