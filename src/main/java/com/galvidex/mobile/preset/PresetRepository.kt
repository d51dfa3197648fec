/*
 * Keeps a preset catalog as one JSON string plus a set of hidden ids in a Preferences DataStore,
 * and exposes both as flows. Every read decodes the JSON. It falls back to
 * BuiltinPresets.defaultCatalog() when the value is missing, blank or undecodable, then passes the
 * result through BuiltinPresets.mergeInto. Low-level writers run inside DataStore.edit and reload
 * the catalog from the prefs given to the edit block, so each write is a read-modify-write.
 * Higher-level operations take a snapshot with catalogFlow.first() and then call upsertPreset and
 * setActivePreset as separate, consecutive edits. The lookup helpers at the end resolve actions
 * for a control from an in-memory Preset.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate holds a single DataStore per process for the file name "pinger_presets"; both keys
 * and all flows and edits below share it.
 */
private val Context.presetDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinger_presets")

class PresetRepository(private val context: Context) {
    // With ignoreUnknownKeys, stored JSON that has fields PresetCatalog lacks still decodes
    // instead of falling back to the default catalog.
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private val catalogKey = stringPreferencesKey("catalog_json")
    private val hiddenPresetIdsKey = stringSetPreferencesKey("hidden_preset_ids")

    // The decode failure is swallowed, so a corrupt stored string emits the merged default
    // catalog, while the stored string itself stays until the next write.
    val catalogFlow: Flow<PresetCatalog> = context.presetDataStore.data.map { prefs ->
        val raw = prefs[catalogKey]
        val base = if (raw.isNullOrBlank()) {
            BuiltinPresets.defaultCatalog()
        } else {
            runCatching { json.decodeFromString<PresetCatalog>(raw) }
                .getOrElse { BuiltinPresets.defaultCatalog() }
        }
        BuiltinPresets.mergeInto(base)
    }

    // A missing key emits an empty set.
    val hiddenPresetIdsFlow: Flow<Set<String>> = context.presetDataStore.data.map { prefs ->
        prefs[hiddenPresetIdsKey] ?: emptySet()
    }

    // Writes back whatever loadCatalog returns, so the stored JSON then matches the merged form
    // catalogFlow emits; an undecodable string is replaced by the default catalog.
    suspend fun ensureMergedBuiltinsPersisted() {
        context.presetDataStore.edit { prefs ->
            val catalog = loadCatalog(prefs)
            prefs[catalogKey] = json.encodeToString(catalog)
        }
    }

    // Stores the catalog exactly as given, with no merge step and no check that activePresetId
    // names a listed preset.
    suspend fun saveCatalog(catalog: PresetCatalog) {
        context.presetDataStore.edit { prefs ->
            prefs[catalogKey] = json.encodeToString(catalog)
        }
    }

    // An id not in the merged catalog makes this a no-op, leaving the active preset unchanged.
    suspend fun setActivePreset(presetId: String) {
        context.presetDataStore.edit { prefs ->
            val catalog = loadCatalog(prefs)
            if (catalog.presets.any { it.id == presetId }) {
                prefs[catalogKey] = json.encodeToString(
                    catalog.copy(activePresetId = presetId)
                )
            }
        }
    }

    // Drops any preset with the same id and appends, so an updated preset moves to the end:
    // upserting b' into [a, b, c] gives [a, c, b'].
    suspend fun upsertPreset(preset: Preset) {
        context.presetDataStore.edit { prefs ->
            val catalog = loadCatalog(prefs)
            val next = catalog.copy(
                presets = catalog.presets.filterNot { it.id == preset.id } + preset
            )
            prefs[catalogKey] = json.encodeToString(next)
        }
    }

    suspend fun deletePreset(presetId: String): Boolean {
        // Builtin ids are refused before any edit is opened.
        if (BuiltinPresets.isBuiltinId(presetId)) return false
        // Set only inside the edit lambda when a write happens, and read after edit has returned.
        var deleted = false
        context.presetDataStore.edit { prefs ->
            val catalog = loadCatalog(prefs)
            // An unknown id leaves the edit without writing, so the method returns false.
            if (catalog.presets.none { it.id == presetId }) return@edit
            val remaining = catalog.presets.filterNot { it.id == presetId }
            // If another preset was removed, the active id is kept; otherwise the first remaining
            // preset becomes active; if none remain, the photoshopWindows builtin id is used.
            val nextActive = when {
                catalog.activePresetId != presetId -> catalog.activePresetId
                remaining.isNotEmpty() -> remaining.first().id
                else -> BuiltinPresets.photoshopWindows().id
            }
            prefs[catalogKey] = json.encodeToString(
                catalog.copy(presets = remaining, activePresetId = nextActive)
            )
            deleted = true
        }
        return deleted
    }

    suspend fun createPreset(preferredName: String? = null): Preset {
        val catalog = catalogFlow.first()
        // The id has the form "user-<epoch millis>", the same prefix that duplicatePreset uses.
        val id = "user-${System.currentTimeMillis()}"
        val usedNames = catalog.presets.map { it.name }
        // The name is made unique case-insensitively: with "新预设" already present this yields "新预设
        // 2".
        val resolvedName = PresetNames.uniqueName(preferredName ?: "新预设", usedNames)
        val preset = Preset(
            id = id,
            name = resolvedName,
            platform = Platform.WINDOWS,
            appHint = "",
            bindings = emptyList(),
            combos = emptyList(),
            macros = emptyList(),
        )
        // The upsert edit completes before setActivePreset loads the catalog, so the new id is
        // found and activated.
        upsertPreset(preset)
        setActivePreset(id)
        return preset
    }

    suspend fun renamePreset(presetId: String, newName: String): Boolean {
        // Returns false for a blank name or an unknown id, and returns true both when nothing
        // changes and after a write.
        val name = PresetNames.sanitize(newName) ?: return false
        val catalog = catalogFlow.first()
        val preset = catalog.presets.find { it.id == presetId } ?: return false
        // The comparison is made after sanitizing, so renaming "Foo" to "  Foo " writes nothing
        // and does not move the preset.
        if (preset.name == name) return true
        upsertPreset(preset.copy(name = name))
        return true
    }

    /**
     * 复制本地预设；副本 id 全新，宏 id 由原宏 id 加 "-copy-" 后缀派生，绑定中的 macroId 一并重映射。
     */
    suspend fun duplicatePreset(presetId: String, copySuffix: String = " 副本"): Preset? {
        val catalog = catalogFlow.first()
        val source = catalog.presets.find { it.id == presetId } ?: return null
        val now = System.currentTimeMillis()
        // The suffix is appended before trimming and clamping to 60 code points; unlike
        // createPreset, the name is not made unique.
        val copyName = PresetNames.clamp(PresetNames.sanitizeOrDefault(source.name + copySuffix, "新预设"))
        val newId = "user-$now"
        val base = source.copy(
            id = newId,
            name = copyName,
            bindings = source.bindings.toList(),
            combos = source.combos.toList(),
            macros = source.macros.mapIndexed { index, macro ->
                macro.copy(id = "${macro.id}-copy-$now-$index")
            },
        )
        // Pairs each source macro id with the new id at the same index; if the source repeats a
        // macro id, the later pair wins in toMap.
        val macroIdMap = source.macros.mapIndexed { index, macro ->
            macro.id to base.macros[index].id
        }.toMap()

        // Bindings that point at a copied macro are redirected to its new id; bindings with a null
        // or unmatched macroId are kept as they are.
        var copy = base.copy(
            bindings = base.bindings.map { binding ->
                val macroId = binding.macroId
                if (macroId != null && macroIdMap.containsKey(macroId)) {
                    binding.copy(macroId = macroIdMap[macroId])
                } else {
                    binding
                }
            },
        )
        // The copy is stored but, unlike in createPreset, not made active.
        upsertPreset(copy)
        return copy
    }

    suspend fun setPresetHidden(presetId: String, hidden: Boolean) {
        // Only builtin ids are recorded; other ids return without any edit.
        if (!BuiltinPresets.isBuiltinId(presetId)) return
        context.presetDataStore.edit { prefs ->
            val current = prefs[hiddenPresetIdsKey].orEmpty().toMutableSet()
            if (hidden) {
                current.add(presetId)
            } else {
                current.remove(presetId)
            }
            prefs[hiddenPresetIdsKey] = current
        }
    }

    // Applies the same fallback and merge as catalogFlow, but to the prefs snapshot inside an
    // edit, so the write is based on the current stored value.
    private fun loadCatalog(prefs: Preferences): PresetCatalog {
        val raw = prefs[catalogKey]
        val base = if (raw.isNullOrBlank()) {
            BuiltinPresets.defaultCatalog()
        } else {
            runCatching { json.decodeFromString<PresetCatalog>(raw) }
                .getOrElse { BuiltinPresets.defaultCatalog() }
        }
        return BuiltinPresets.mergeInto(base)
    }

    // When several bindings share a controlId, the last one in the list wins.
    fun bindingFor(preset: Preset, controlId: ControlId): ControlBinding? =
        preset.bindings.lastOrNull { it.controlId == controlId }

    fun comboFor(preset: Preset, modifier: ControlId?, controlId: ControlId): ComboBinding? {
        // Without a held modifier, no combo can match.
        val mod = modifier ?: return null
        return preset.combos.firstOrNull { it.modifier == mod && it.controlId == controlId }
    }

    fun macroFor(preset: Preset, controlId: ControlId): MacroDef? {
        val binding = bindingFor(preset, controlId) ?: return null
        val macroId = binding.macroId ?: return null
        return preset.macros.find { it.id == macroId }
    }

    // A matching combo takes priority over the plain binding. A negative delta picks
    // actionNegative only on rotary controls or on bindings that define one, falling back to
    // action: with delta = -1 and a null actionNegative, action is returned.
    fun resolveAction(
        preset: Preset,
        controlId: ControlId,
        delta: Int = 1,
        heldModifier: ControlId? = null,
    ): KeyAction? {
        comboFor(preset, heldModifier, controlId)?.let { combo ->
            return if (delta < 0) combo.actionNegative ?: combo.action else combo.action
        }
        val binding = bindingFor(preset, controlId) ?: return null
        return when {
            controlId.isRotary() || binding.actionNegative != null -> {
                if (delta < 0) binding.actionNegative ?: binding.action else binding.action
            }

            else -> binding.action
        }
    }

    // Keeps the incoming id, so an existing preset with that id is replaced and moved to the end.
    suspend fun importPreset(preset: Preset) {
        upsertPreset(preset)
        setActivePreset(preset.id)
    }

    /** 按预设名称查找已有预设（不区分大小写） */
    suspend fun findPresetByName(name: String): Preset? {
        // Returns the first case-insensitive match in list order.
        val catalog = catalogFlow.first()
        return catalog.presets.find { it.name.equals(name, ignoreCase = true) }
    }

    /**
     * 导入预设：同名时覆盖（保留已有预设 id），无同名时新建。
     */
    suspend fun importPresetMergingByName(
        preset: Preset,
        activate: Boolean = true,
    ) {
        // A name match reuses the existing id, so importing "foo" over "Foo" with id user-1
        // replaces user-1. If no name matches but the id is taken, a fresh "import-<millis>" id is
        // used.
        val name = PresetNames.sanitizeOrDefault(preset.name, "导入预设")
        val normalized = preset.copy(name = name)
        val existing = findPresetByName(name)
        val target = if (existing != null) {
            normalized.copy(id = existing.id)
        } else if (catalogFlow.first().presets.any { it.id == normalized.id }) {
            normalized.copy(id = "import-${System.currentTimeMillis()}")
        } else {
            normalized
        }
        upsertPreset(target)
        if (activate) {
            setActivePreset(target.id)
        }
    }

    /** 以新 id 导入副本，名称与已有预设重复时自动生成不重复的名称 */
    suspend fun importPresetAsUniqueCopy(
        preset: Preset,
        activate: Boolean = true,
    ): Preset {
        // This path always assigns a new id and a case-insensitively unique name, so existing
        // presets are never overwritten.
        val catalog = catalogFlow.first()
        val baseName = PresetNames.sanitizeOrDefault(preset.name, "导入预设")
        val usedNames = catalog.presets.map { it.name }
        val uniqueName = PresetNames.uniqueName(baseName, usedNames)
        val imported = preset.copy(
            id = "import-${System.currentTimeMillis()}",
            name = uniqueName,
        )
        upsertPreset(imported)
        if (activate) {
            setActivePreset(imported.id)
        }
        return imported
    }

    fun encodeSharePack(pack: PingerSharePack): String = SharePackCodec.encode(pack)

    fun decodeSharePack(raw: String): Result<PingerSharePack> = SharePackCodec.decode(raw)


    /**
     * 旋钮/滑轮：仅对 delta≠0 有效；delta<0 时优先取反向动作。
     */
    fun resolveRotary(
        preset: Preset,
        controlId: ControlId,
        delta: Int,
        heldModifier: ControlId? = null,
    ): KeyAction? {
        // A zero delta returns null before any lookup.
        if (delta == 0) return null
        return resolveAction(preset, controlId, delta, heldModifier)
    }

    /** 控件提示文字（含修饰键组合） */
    fun hintFor(
        preset: Preset,
        controlId: ControlId,
        heldModifier: ControlId?,
    ): String {
        // A combo's non-blank action label wins, then its displayName(); without a combo, the
        // binding's label or an empty string is returned.
        comboFor(preset, heldModifier, controlId)?.let { combo ->
            return combo.action?.label?.takeIf { it.isNotBlank() } ?: combo.displayName()
        }
        return bindingFor(preset, controlId)?.action?.label.orEmpty()
    }
}
