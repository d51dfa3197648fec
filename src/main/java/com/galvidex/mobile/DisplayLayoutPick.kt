package com.galvidex.mobile

import com.galvidex.mobile.preset.PhoneLayout

/**
 * Which layout drives the controller pad: the preview layout if present,
 * then the editor draft, otherwise the active catalog entry.
 */
internal fun displayLayoutPick(
    catalogActive: PhoneLayout?,
    previewLayout: PhoneLayout?,
    editorDraft: PhoneLayout?,
): PhoneLayout? = previewLayout ?: editorDraft ?: catalogActive
