/*
 * Bundles the screen, the optional overlay control, and the IP label with its optional host target
 * into one nested triple.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HostTarget

internal val buildScreenTarget: suspend (AppScreen, ControlId?, String, HostTarget?) -> Triple<AppScreen, ControlId?, Pair<String, HostTarget?>> =
    { sc, ov, ipLabel, target -> Triple(sc, ov, ipLabel to target) }
