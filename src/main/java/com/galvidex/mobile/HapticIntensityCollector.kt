/*
 * Applies each emitted haptic intensity to the model's helper, and turns haptics on exactly when
 * the level is not OFF.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.HapticIntensity
import kotlinx.coroutines.flow.FlowCollector

private class HapticIntensityCollector(
    private val model: PingerViewModel,
) : FlowCollector<HapticIntensity> {
    override suspend fun emit(value: HapticIntensity) {
        model.hapticHelper.setIntensity(value)
        model.hapticHelper.setEnabled(value != HapticIntensity.OFF)
    }
}
