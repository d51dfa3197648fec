/*
 * Copies each emitted set of hidden preset ids into the model's mutable state holder.
 */
package com.galvidex.mobile

import kotlinx.coroutines.flow.FlowCollector

private class HiddenPresetIdsCollector(
    private val model: PingerViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        model._hiddenPresetIds.value = value
    }
}
