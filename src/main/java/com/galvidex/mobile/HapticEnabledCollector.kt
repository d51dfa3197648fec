/*
 * Passes each emitted haptic on/off flag from a flow to the model's haptic helper.
 */
package com.galvidex.mobile

import kotlinx.coroutines.flow.FlowCollector

private class HapticEnabledCollector(
    private val model: PingerViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.hapticHelper.setEnabled(value)
    }
}
