/*
 * Passes each emitted key-sound on/off flag from a flow to the model's key sound player.
 */
package com.galvidex.mobile

import kotlinx.coroutines.flow.FlowCollector

private class KeySoundEnabledCollector(
    private val model: PingerViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.keySoundPlayer.setEnabled(value)
    }
}
