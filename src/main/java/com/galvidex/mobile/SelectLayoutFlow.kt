/*
 * Forwards to the collector the layout stream for a skin id: the active named catalog layout, or
 * else the repository flow for that skin.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.NamedSkinCatalog
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.ui.theme.ControllerSkin

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun selectLayoutFlow(
    collector: FlowCollector<PhoneLayout>,
    pair: Pair<String, NamedSkinCatalog>,
    model: PingerViewModel,
) {
    val (skin, catBase) = pair
    // An activeNamedId with no matching item yields null, so the skin's own layout path is used.
    val activeLayout = catBase.activeNamedId?.let { id ->
        catBase.items.firstOrNull { it.id == id }
    }
    // An active named layout takes precedence over the skin's persisted layout.
    val layoutFlow = if (activeLayout != null) {
        flowOf(activeLayout.layout.migrateKnobTravelIfNeeded())
    } else {
        val builtIn = ControllerSkin.resolveBuiltin(skin)
        // Skins that are not built in go through the fallback mapping, which also receives the
        // model.
        if (builtIn == null) {
            model.layoutRepository.layoutFlow(skin).mapLayoutWithFallback(model, skin)
        } else {
            model.layoutRepository.layoutFlow(skin).mapLayoutWithSkin(builtIn)
        }
    }
    collector.emitAll(layoutFlow)
}
