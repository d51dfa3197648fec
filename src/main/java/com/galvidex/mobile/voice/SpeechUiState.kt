package com.galvidex.mobile.voice

/** UI state of speech input: listening flag, partial text and last error. */
data class SpeechUiState(
    val listening: Boolean = false,
    val partial: String = "",
    val error: String? = null,
)
