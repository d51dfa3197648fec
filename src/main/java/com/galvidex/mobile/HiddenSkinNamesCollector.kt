/*
 * Copies each emitted set of hidden skin names into the model's mutable state holder.
 */
package com.galvidex.mobile

import kotlinx.coroutines.flow.FlowCollector

private class HiddenSkinNamesCollector(
    private val model: PingerViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        model._hiddenSkinNames.value = value
    }
}
