package com.galvidex.mobile

import com.galvidex.mobile.voice.SpeechUiState

/**
 * The speech state, its flag and text, packed together with the hidden-caption
 * preferences used to filter it.
 */
internal fun uiStateCaption(
    last: SpeechUiState?,
    flag: Boolean,
    text: String,
    prefs: PingerViewModel.HiddenCaptionPrefs,
) = (Triple(last, flag, text) to prefs)
