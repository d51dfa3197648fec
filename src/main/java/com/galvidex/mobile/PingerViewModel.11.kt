package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.NamedSkinLayout
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PingerViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    private var currentPreset: Preset? = null

    private lateinit var repository: PresetRepository

    private lateinit var layoutRepository: LayoutRepository

    private lateinit var _toast: MutableStateFlow<String?>

    fun renamePreset(id: String, newName: String) {
        viewModelScope.launch {
            if (!repository.renamePreset(id, newName)) {
                _toast.value = getApplication<Application>().getString(R.string.toast_preset_rename_fail)
                return@launch
            }
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_renamed)
        }
    }

    fun saveActivePresetName(newName: String) {
        // The id is read before launching, so a rename started now still targets this preset even
        // if the active preset changes first. With no active preset this silently does nothing.
        val id = currentPreset?.id ?: return
        viewModelScope.launch {
            if (!repository.renamePreset(id, newName)) {
                _toast.value = getApplication<Application>().getString(R.string.toast_preset_rename_fail)
                return@launch
            }
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_saved)
        }
    }

    fun deleteUserPreset(id: String) {
        viewModelScope.launch {
            if (!repository.deletePreset(id)) {
                // Any false result from deletePreset is shown as the built-in-cannot-delete
                // message.
                _toast.value = getApplication<Application>().getString(R.string.toast_builtin_cannot_delete)
                return@launch
            }
            _toast.value = getApplication<Application>().getString(R.string.toast_preset_deleted)
        }
    }

    fun setBuiltinPresetHidden(id: String, hidden: Boolean) {
        viewModelScope.launch {
            repository.setPresetHidden(id, hidden)
        }
    }
    fun duplicateNamedSkin(id: String) {
        viewModelScope.launch {
            // A null copy means nothing was duplicated, so no toast is shown.
            val copy = layoutRepository.duplicateNamed(id) ?: return@launch
            _toast.value = getApplication<Application>().getString(R.string.toast_skin_copied, copy.name)
        }
    }

    fun copyBuiltinSkin(skin: ControllerSkin) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val baseName = skin.title(app.resources)
            var candidate = "$baseName 副本"
            // Suffixes start at 2: if "Foo 副本" and "Foo 副本2" already exist, the copy gets "Foo
            // 副本3".
            var n = 2
            // Pick the first copy name not yet taken by a named skin
            while (layoutRepository.findNamedByName(candidate) != null) { candidate = "$baseName 副本${n++}" }
            // A saved layout for the skin is preferred over its default layout.
            val layout = layoutRepository.load(skin.name) ?: SkinLayouts.of(skin)
            val copy = NamedSkinLayout(
                id = "named-${System.currentTimeMillis()}",
                name = candidate,
                skinName = skin.name,
                layout = layout.copy(updatedAt = System.currentTimeMillis().toString()),
            )
            layoutRepository.upsertNamed(copy, false)
            _toast.value = app.getString(R.string.toast_skin_copied, candidate)
        }
    }

    fun deleteNamedSkin(id: String) {
        viewModelScope.launch {
            // A failed delete shows no toast.
            if (!layoutRepository.deleteNamed(id)) return@launch
            _toast.value = getApplication<Application>().getString(R.string.toast_skin_deleted)
        }
    }

}
