/*
 * Joins the first and second selection strings into one pair, keeping that order.
 */
package com.galvidex.mobile

import com.galvidex.mobile.preset.ExternalSkinRecord

internal fun pairSfxSelection(
    first: String,
    second: String,
    records: List<ExternalSkinRecord>,
): Pair<String, String> = first to second
