/*
 * Splits each emitted pair into down and up sound paths, in that order, and has the model reload
 * its active sound effects.
 */
package com.galvidex.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class SfxSelectionCollector(
    private val model: PingerViewModel,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (downPath, upPath) = value
        model.reloadActiveSfx(downPath, upPath)
    }
}
