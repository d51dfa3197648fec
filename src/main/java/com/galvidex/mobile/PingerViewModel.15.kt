package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.NamedSkinLayout
import com.galvidex.mobile.preset.PingerSharePack
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.ui.theme.ControllerSkin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class PingerViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = PresetRepository(app)

    private val layoutRepository = LayoutRepository(app)
    private val skinRepository = SkinRepository(app)

    private val _toast = MutableStateFlow("")

    /** 导入分享包中的皮肤布局与预设，并通过 toast 汇总结果。 */
    private suspend fun importSharePackInternal(pack: PingerSharePack, overwriteSameName: Boolean) {
        val parts = mutableListOf<String>()
        pack.layout?.let { exported ->
            val requestedLayoutName = exported.name.ifBlank { appStr(R.string.toast_import_layout_default) }
            val resources = getApplication<Application>().resources
            // A name counts as built-in if it equals the Chinese title, the localized title,
            // "skin-<name>" or the enum name, ignoring case.
            val builtInSkin = ControllerSkin.entries.firstOrNull {
                requestedLayoutName.equals(it.titleZh, ignoreCase = true) ||
                    requestedLayoutName.equals(it.title(resources), ignoreCase = true) ||
                    "skin-${it.name}".equals(requestedLayoutName, ignoreCase = true) ||
                    requestedLayoutName.equals(it.name, ignoreCase = true)
            }
            val existingNamedLayout = layoutRepository.findNamedByName(requestedLayoutName)
            // Skin priority: a built-in skin matched by the layout name, then the pack's baseSkin,
            // then the existing layout's baseSkin, then the current skin id.
            val presetSkinId = builtInSkin?.name ?: pack.baseSkin
                ?: existingNamedLayout?.baseSkin ?: skinRepository.skinIdFlow.first()
            if (overwriteSameName && existingNamedLayout != null) {
                val updated = existingNamedLayout.copy(
                    layout = exported.copy(name = existingNamedLayout.name, imported = true)
                )
                layoutRepository.upsertNamed(updated, overwriteSameName = true)
                skinRepository.setSkinId(presetSkinId)
                parts += "覆盖皮肤「${existingNamedLayout.name}」"
            } else {
                val targetName = if (overwriteSameName) requestedLayoutName
                else layoutRepository.uniqueNamedName(requestedLayoutName)
                // This branch is reached only when no same-named layout was overwritten. Without a
                // reusable id, a timestamp id such as "named-1700000000000" is used.
                val targetId = existingNamedLayout?.id?.takeIf { overwriteSameName }
                    ?: "named-${System.currentTimeMillis()}"
                val namedLayout = NamedSkinLayout(
                    id = targetId,
                    name = targetName,
                    baseSkin = presetSkinId,
                    layout = exported.copy(name = targetName, imported = true)
                )
                layoutRepository.upsertNamed(namedLayout, overwriteSameName = true)
                skinRepository.setSkinId(presetSkinId)
                parts += if (overwriteSameName) "导入皮肤「${targetName}」" else "新建皮肤「${targetName}」"
            }
        }
        pack.preset?.let { pack ->
            val importedPreset = pack.copy(name = PresetNames.sanitizeOrDefault(pack.name, "导入预设"))
            if (!overwriteSameName) {
                // 按名称覆盖关闭时，绝不按名称覆盖；总是创建完整的新本地预设。
                val forcedNewId = importedPreset.id.ifBlank { "import-${System.currentTimeMillis()}" }
                                                    val savedPreset = repository.importPresetAsUniqueCopy(importedPreset.copy(id = forcedNewId), overrideFixedConfigs = true)
                parts += "新建预设「${savedPreset.name}」"
                _toast.value = parts.joinToString(" · ").ifBlank { appStr(R.string.toast_imported_pack, appStr(R.string.toast_imported_pack_fallback)) }
                // This return skips the final toast assignment, so the toast is set just above.
                return
            }
            val existingPreset = repository.findPresetByName(importedPreset.name)
            // Reusing the existing preset's id lets the merge replace that preset instead of
            // adding a second one with the same name.
            val importedId = existingPreset?.id ?: importedPreset.id.ifBlank { "import-${System.currentTimeMillis()}" }
            val savedPreset = importedPreset.copy(id = importedId)
                        repository.importPresetMergingByName(savedPreset, overrideFixedConfigs = true)
            parts += if (existingPreset != null) "覆盖预设「${savedPreset.name}」" else "新建预设「${savedPreset.name}」"
        }
        // A pack with neither layout nor preset leaves parts empty, so the fallback message is
        // shown.
        _toast.value = parts.joinToString(" · ").ifBlank { appStr(R.string.toast_imported_pack, appStr(R.string.toast_imported_pack_fallback)) }
    }

}
