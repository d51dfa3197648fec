/*
 * A flow collector that resolves each stored layout through a chain of fallbacks: the stored
 * value, then the layout saved for skinId, then the CLAY default. It migrates knob travel before
 * forwarding.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.FlowCollector

internal class PersistedLayoutByIdCollector<T>(
    private val collector: FlowCollector<PhoneLayout>,
    private val viewModel: PingerViewModel,
    private val skinId: String
) : FlowCollector<T?> {
    override suspend fun emit(layout: T?) {
        val effective = (layout as PhoneLayout?) ?: viewModel.skinPackCodec.loadLayout(skinId)
            ?: SkinLayouts.of(ControllerSkin.CLAY)
        collector.emit(effective.migrateKnobTravelIfNeeded())
    }
}
