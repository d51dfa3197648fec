package com.galvidex.mobile.preset

/**
 * Names of the sound-effect roles.
 */
object SfxRoles {

    /**
     * KEY_DOWN and KEY_UP are optional; only KEY_TAP and SCROLL_TICK are in REQUIRED.
     */
    const val KEY_DOWN: String = "key_down"

    const val KEY_UP: String = "key_up"

    const val KEY_TAP: String = "key_tap"

    const val SCROLL_TICK: String = "scroll_tick"

    /** Roles that are required. */
    val REQUIRED: List<String> = listOf(KEY_TAP, SCROLL_TICK)
}
