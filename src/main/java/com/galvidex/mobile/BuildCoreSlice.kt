/*
 * Packs presets, layout and the transport entry's transport, mode and IP label into one core
 * slice.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.PresetCatalog

/**
 * The port is kept out of the slice and returned as the pair's second value.
 */
internal val buildCoreSlice: suspend (
    PresetCatalog,
    PhoneLayout,
    PingerViewModel.ModeSlice,
) -> Pair<PingerViewModel.CoreSlice, Int> = { combined, layout, transEntry ->
        Pair(
            PingerViewModel.CoreSlice(
                presets = combined,
                layout = layout,
                transport = transEntry.transport,
                mode = transEntry.mode,
                ipLabel = transEntry.ip,
            ),
            transEntry.port,
        )
    }
