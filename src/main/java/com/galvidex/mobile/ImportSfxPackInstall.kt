package com.galvidex.mobile

import com.galvidex.mobile.preset.InstalledSfxPack
import java.io.ByteArrayInputStream

/** Install an SFX pack from its raw bytes. */
internal fun PingerViewModel.importSfxPackInstall(bytes: ByteArray): InstalledSfxPack =
    sfxPackCodec.install(ByteArrayInputStream(bytes), bytes.size.toLong())
