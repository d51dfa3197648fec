package com.galvidex.mobile

/** Builds the hidden-caption preferences from the packed sets and the two flags. */
internal fun uiStatePrefs(
    capPref: Triple<Set<String>, Set<String>, Boolean>,
    manualContext: Boolean,
    keywordMode: Boolean,
) = PingerViewModel.HiddenCaptionPrefs(capPref, manualContext, keywordMode)
