@file:JvmName("CoachTargetsKt")

package com.galvidex.mobile.ui.onboarding

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/** Reports this element's bounds in the root as the coach target [key]. */
fun Modifier.coachTarget(key: String): Modifier = onGloballyPositioned { coords ->
    if (coords.isAttached) CoachTargets.put(key, coords.boundsInRoot())
}
