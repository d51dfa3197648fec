package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.preset.ExternalSfxRecord
import com.galvidex.mobile.preset.InstalledSfxPack
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SfxPackCodec
import com.galvidex.mobile.preset.SfxPackException
import com.galvidex.mobile.preset.SfxRepository
import com.galvidex.mobile.preset.TrackpadGestureProfile
import com.galvidex.mobile.preset.TrackpadRepository
import com.galvidex.mobile.sfx.KeySoundPlayer
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Forwards settings changes to the repositories on viewModelScope and keeps the installed
 * sound-pack list in step with the codec.
 */
class PingerViewModel(
    application: Application,
    internal val repository: PresetRepository,
    private val trackpadRepository: TrackpadRepository,
    private val sfxRepository: SfxRepository,
    internal val sfxPackCodec: SfxPackCodec,
    val keySoundPlayer: KeySoundPlayer,
) : AndroidViewModel(application) {

    private val _externalSfx = MutableStateFlow<List<ExternalSfxRecord>>(emptyList())

    fun setSfxPackId(id: String) {
        viewModelScope.launch {
            sfxRepository.setPackId(id)
        }
    }

    fun setSfxVolume(volume: Float) {
        // The player changes at once, so the slider is heard live, while the value is persisted
        // asynchronously.
        keySoundPlayer.setVolume(volume)
        viewModelScope.launch {
            sfxRepository.setVolume(volume)
        }
    }

    fun testSfxTap() {
        keySoundPlayer.testTap()
    }

    fun testSfxTick() {
        keySoundPlayer.testTick()
    }

    fun builtinSfxRecords(): List<ExternalSfxRecord> =
        SfxPackCodec.BUILTIN_IDS.map { id ->
            // Fall back to the id when the bundled pack has no readable name.
            val name = sfxPackCodec.loadBuiltinFromAssets(id)?.name ?: id
            ExternalSfxRecord(id, name, "Pinger", isBuiltin = true)
        }

    /**
     * Returning true only means the bytes were read and install has started; install failures are
     * reported later by toast. The stream is read fully on the calling thread, and an empty stream
     * is rejected before any install.
     */
    fun importSfxPack(input: InputStream, knownSize: Long = -1L): Boolean {
        val bytes = try {
            input.readBytes()
        } catch (e: Exception) {
            toast(R.string.toast_sfx_import_read_fail)
            return false
        }
        if (bytes.isEmpty()) {
            toast(R.string.toast_sfx_import_empty)
            return false
        }
        viewModelScope.launch {
            val result: Result<InstalledSfxPack> = runCatching {
                withContext(Dispatchers.IO) { sfxPackCodec.install(bytes) }
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                val message = if (error is SfxPackException) error.message else error.message
                toast(R.string.toast_sfx_import_fail, message ?: appStr(R.string.toast_unknown_error))
            } else {
                val pack = result.getOrThrow()
                // Refresh the catalog before selecting the new pack so the list already contains
                // it.
                _externalSfx.value = sfxPackCodec.catalog().items
                sfxRepository.setPackId(pack.record.id)
                toast(R.string.toast_sfx_imported, pack.record.name)
            }
        }
        return true
    }

    fun deleteSfxPack(id: String) {
        viewModelScope.launch {
            // Read the active id before deleting so the comparison below still sees the pack that
            // was in use.
            val activeId = sfxRepository.packIdFlow.first()
            sfxPackCodec.delete(id)
            _externalSfx.value = sfxPackCodec.catalog().items
            // Switch back to the default built-in pack when the active one was removed.
            if (activeId == id) {
                sfxRepository.setPackId("builtin.mx-brown")
            }
            toast(R.string.toast_sfx_deleted)
        }
    }

    private fun reloadActiveSfx(packId: String, skinId: String) {
        viewModelScope.launch {
            // Resolve off the main thread, then hand the pack to the player back on the view
            // model's scope.
            val loaded = withContext(Dispatchers.IO) { sfxPackCodec.resolve(skinId, packId) }
            keySoundPlayer.setPack(loaded)
        }
    }

    fun setTrackpadSensitivity(value: Float) {
        viewModelScope.launch {
            trackpadRepository.setSensitivity(value)
        }
    }

    fun setTrackpadNaturalScroll(enabled: Boolean) {
        viewModelScope.launch {
            trackpadRepository.setNaturalScroll(enabled)
        }
    }

    fun setTrackpadGestureProfile(profile: TrackpadGestureProfile) {
        viewModelScope.launch {
            trackpadRepository.setGestureProfile(profile)
        }
    }
}
