package com.galvidex.mobile.preset

/** Record + manifest for an installed SFX pack. */
data class InstalledSfxPack(
    val record: ExternalSfxRecord,
    val manifest: SfxPackManifest,
    /** Absolute path of the pack's directory. */
    val dirAbsolutePath: String,
)
