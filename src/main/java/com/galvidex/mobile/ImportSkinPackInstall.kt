package com.galvidex.mobile

import com.galvidex.mobile.preset.InstalledSkinPack
import java.io.ByteArrayInputStream

/** Install a skin pack from its raw bytes. */
internal fun PingerViewModel.importSkinPackInstall(bytes: ByteArray): InstalledSkinPack =
    skinPackCodec.install(ByteArrayInputStream(bytes), bytes.size.toLong())
