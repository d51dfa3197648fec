/*
 * A combine step that pairs the found string with the active catalog and returns both unchanged as
 * a Pair.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.preset.NamedSkinCatalog

internal class PersistedLayoutCombiner {
        suspend operator fun invoke(found: String, active: NamedSkinCatalog, externals: List<ExternalSkinRecord>): Pair<String, NamedSkinCatalog> {
        return Pair(found, active)
    }
}
