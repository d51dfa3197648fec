/*
 * Serializable modifier keys, in generic, left-only and right-only variants for each modifier.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
enum class ModifierKey {
    CTRL,
    SHIFT,
    ALT,
    GUI,
    LEFT_CTRL,
    LEFT_SHIFT,
    LEFT_ALT,
    LEFT_GUI,
    RIGHT_CTRL,
    RIGHT_SHIFT,
    RIGHT_ALT,
    RIGHT_GUI,
}
