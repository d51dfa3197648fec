/*
 * Passes each emitted key-sound volume from a flow to the model's key sound player.
 */
package com.galvidex.mobile

import kotlinx.coroutines.flow.FlowCollector

private class KeySoundVolumeCollector(
    private val model: PingerViewModel,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        model.keySoundPlayer.setVolume(value)
    }
}
