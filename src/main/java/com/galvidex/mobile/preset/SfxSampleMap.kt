/*
 * Serializable table of sound-effect sample paths; only keyDown and keyUp may be null.
 */
package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

@Serializable
data class SfxSampleMap(
    val keyTap: String = "samples/key_tap.psnd",
    val scrollTick: String = "samples/scroll_tick.psnd",
    val keyDown: String? = "samples/key_down.psnd",
    val keyUp: String? = "samples/key_up.psnd",
)
