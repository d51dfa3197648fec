package com.galvidex.mobile

/** Packs the two hidden-caption sets and the flag into one triple. */
internal fun uiStateSets(
    hiddenDomain: Set<String>,
    hiddenContext: Set<String>,
    showTest: Boolean,
) = Triple(hiddenDomain, hiddenContext, showTest)
