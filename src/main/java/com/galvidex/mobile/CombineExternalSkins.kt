/*
 * Pairs the external skin records with the external skin runtime unchanged, so both travel as one
 * value.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.skin.ExternalSkinRuntime

internal val combineExternalSkins: suspend (List<ExternalSkinRecord>, ExternalSkinRuntime) -> Pair<List<ExternalSkinRecord>, ExternalSkinRuntime> =
    { records, runtime -> records to runtime }
