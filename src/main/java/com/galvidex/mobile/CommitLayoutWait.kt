package com.galvidex.mobile

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.PhoneLayout
import kotlinx.coroutines.flow.first

/**
 * Suspends until the persisted layout has exactly the wanted enabled extra slots
 * and the wanted enabled control ids.
 */
internal suspend fun PingerViewModel.awaitCommittedLayout(
    wantExtras: Set<ControlId>,
    wantIds: Set<ControlId>,
): PhoneLayout = persistedLayoutFlow.first { layout ->
    commitLayoutMatches(layout, wantExtras, wantIds)
}
