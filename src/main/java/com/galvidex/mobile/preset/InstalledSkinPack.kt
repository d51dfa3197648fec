package com.galvidex.mobile.preset

/** Record, manifest and phone layout for an installed skin pack. */
data class InstalledSkinPack(
    val record: ExternalSkinRecord,
    val manifest: SkinPackManifest,
    val layout: PhoneLayout,
    /** Absolute path of the pack's directory. */
    val dirAbsolutePath: String,
)
