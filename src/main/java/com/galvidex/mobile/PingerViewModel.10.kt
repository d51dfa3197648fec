package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.preset.ExternalSkinRecord
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SkinPackCodec
import com.galvidex.mobile.preset.SkinRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

// Members declared elsewhere in this class and used here:
//   private fun appStr(id: Int, vararg args: Any): String
//   fun toast(id: Int, vararg args: Any)
class PingerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: PresetRepository
    private val layoutRepository: LayoutRepository
    private val skinRepository: SkinRepository
    private val skinPackCodec: SkinPackCodec
    private val _externalSkins: MutableStateFlow<List<ExternalSkinRecord>>
    private val _toast: MutableStateFlow<String>
    private val _showHiddenItems: MutableStateFlow<Boolean>
    private val _editSheetRequest: MutableStateFlow<Int>
    val editSheetRequest: StateFlow<Int>
    private val _statusSheetRequest: MutableStateFlow<Int>
    val statusSheetRequest: StateFlow<Int>

    fun deleteExternalSkin(id: String) {
        viewModelScope.launch {
            // Read the active skin before deleting, so the check below still sees the id that was
            // active when the delete was asked for.
            val activeSkinId = skinRepository.skinIdFlow.first()
            skinPackCodec.delete(id)
            _externalSkins.value = skinPackCodec.catalog().items
            // Fall back to the built-in skin when the active one was removed.
            if (activeSkinId == id) {
                skinRepository.setSkinId("CLAY")
                layoutRepository.clearActiveNamed()
            }
            toast(R.string.toast_skin_deleted_ok)
        }
    }

    /**
     * Returns false only when the stream cannot be read or is empty; true means the install was
     * started, not that it succeeded.
     */
    fun importSkinPack(input: InputStream, knownSize: Long = -1L): Boolean {
        val bytes = try {
            // Reads the whole stream on the calling thread, before any coroutine starts.
            input.readBytes()
        } catch (e: Exception) {
            toast(R.string.toast_skin_import_read_fail)
            return false
        }
        if (bytes.isEmpty()) {
            toast(R.string.toast_skin_import_empty)
            return false
        }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { skinPackCodec.install(bytes) }
            }
            // A failed install shows the error message, or a generic text when it has none, and
            // changes no skin or layout state.
            val pack = result.getOrElse { error ->
                toast(
                    R.string.toast_skin_import_fail,
                    error.message ?: appStr(R.string.toast_unknown_error)
                )
                return@launch
            }
            _externalSkins.value = skinPackCodec.catalog().items
            // The layout is cleared and saved under the pack id before the skin switches to that
            // id.
            layoutRepository.clearActiveNamed()
            layoutRepository.save(pack.record.id, pack.layout)
            skinRepository.setSkinId(pack.record.id)
            // A pack may ship its own preset; merge it in under a usable id and name.
            val preset = skinPackCodec.loadOptionalPreset(pack.record.id)
            if (preset != null) {
                repository.importPresetMergingByName(
                    preset.copy(
                        id = preset.id.ifBlank { "skin-" + pack.record.id },
                        name = PresetNames.sanitizeOrDefault(preset.name, pack.record.name)
                    ),
                    false
                )
            }
            toast(R.string.toast_skin_imported, pack.record.name)
        }
        return true
    }

    fun setShowHiddenItems(show: Boolean) {
        _showHiddenItems.value = show
    }

    fun setShowKeyLabels(show: Boolean) {
        viewModelScope.launch {
            skinRepository.setShowKeyLabels(show)
        }
    }

    fun setShowKeyIcons(show: Boolean) {
        viewModelScope.launch {
            skinRepository.setShowKeyIcons(show)
        }
    }

    fun requestOpenEditSheet() {
        // Each request bumps the counter, because StateFlow drops a value equal to the current one
        // and a repeated request would not emit.
        _editSheetRequest.value = _editSheetRequest.value + 1
    }

    fun requestOpenStatusSheet() {
        _statusSheetRequest.value = _statusSheetRequest.value + 1
    }

    fun duplicatePreset(id: String) {
        viewModelScope.launch {
            // An unknown id ends here silently, with no active preset change and no toast.
            val preset = repository.duplicatePreset(id) ?: return@launch
            repository.setActivePreset(preset.id)
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_copied, preset.name)
        }
    }

    fun createPreset() {
        viewModelScope.launch {
            val preset = repository.createPreset()
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_created, preset.name)
        }
    }
}
