package com.galvidex.mobile

import com.galvidex.mobile.preset.LoadedSfxPack

internal class SfxPackLoader(private val viewModel: PingerViewModel, private val skinId: String, private val packId: String) {
    fun load(): LoadedSfxPack? {
        val soundsDir = viewModel.skinPackCodec.soundsDir(skinId)
        // 1. Try the skin's own sounds directory.
        var pack = viewModel.sfxPackCodec.loadFromDir(soundsDir)
        if (pack == null) {
            // 2. Fall back to the selected pack or a built-in one.
            pack = if (packId.startsWith("builtin.")) {
                viewModel.sfxPackCodec.loadBuiltinFromAssets(packId)
            } else {
                viewModel.sfxPackCodec.loadPack(packId)
                    ?: viewModel.sfxPackCodec.loadBuiltinFromAssets("builtin.mx-brown")
            }
        }
        return pack
    }
}
