/*
 * A flow collector that swaps a null stored layout for the built-in skin's default layout. It
 * applies the knob-travel migration and then forwards the result downstream.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.FlowCollector

internal class PersistedLayoutBuiltinCollector<T>(
    private val collector: FlowCollector<PhoneLayout>,
    private val builtin: ControllerSkin
) : FlowCollector<T?> {
    override suspend fun emit(layout: T?) {
        collector.emit(((layout ?: SkinLayouts.of(builtin)) as PhoneLayout).migrateKnobTravelIfNeeded())
    }
}
