/*
 * Wraps a flow of possibly null stored layouts so that each emission reaches the collector as a
 * non-null layout. Nothing runs until the wrapped flow is collected, and the upstream is collected
 * once for each collector.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.ui.theme.ControllerSkin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PersistedLayoutBuiltinFlow<T>(private val upstream: Flow<T?>, private val builtin: ControllerSkin) : Flow<PhoneLayout> {
    override suspend fun collect(collector: FlowCollector<PhoneLayout>) {
        upstream.collect(PersistedLayoutBuiltinCollector<T>(collector, builtin))
    }
}

/** The stored layout of a built-in skin, or that skin's default layout. */
internal fun Flow<PhoneLayout?>.mapLayoutWithSkin(builtin: ControllerSkin): Flow<PhoneLayout> =
    PersistedLayoutBuiltinFlow(this, builtin)
