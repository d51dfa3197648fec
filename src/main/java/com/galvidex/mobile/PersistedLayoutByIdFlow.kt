/*
 * A flow wrapper that carries the view model and skin id. Each collect call subscribes upstream
 * through a new by-id collector, so every subscriber gets the fallback chain and the migration
 * applied.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.PhoneLayout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PersistedLayoutByIdFlow<T>(private val upstream: Flow<T?>, private val viewModel: PingerViewModel, private val skinId: String) : Flow<PhoneLayout> {
    override suspend fun collect(collector: FlowCollector<PhoneLayout>) {
        upstream.collect(PersistedLayoutByIdCollector<T>(collector, viewModel, skinId))
    }
}

/** The stored layout of [skinId], with its fallbacks when none is stored. */
internal fun Flow<PhoneLayout?>.mapLayoutWithFallback(model: PingerViewModel, skinId: String): Flow<PhoneLayout> =
    PersistedLayoutByIdFlow(this, model, skinId)
