/*
 * Stores phone layouts and a catalog of named skins as JSON strings in one Preferences DataStore.
 * Per-skin layouts live under keys built from the uppercased skin id, while a legacy key and a
 * backup key each hold a single layout. Reads are lenient: blank or undecodable JSON turns into
 * null, an empty list or the default layout instead of an exception. The named-skin list is
 * decoded, changed and re-encoded whole inside each edit block, with a separate key naming the
 * active skin.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A top-level delegate, so every LayoutRepository shares this single store and all keys below live
 * in the same file.
 */
private val Context.layoutDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pinger_layout"
)

class LayoutRepository(private val context: Context) {
    // ignoreUnknownKeys lets stored JSON that carries fields PhoneLayout does not declare still
    // decode.
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private val legacyLayoutKey = stringPreferencesKey("phone_layout_json")
    // Touched only by saveBackup and loadBackup.
    private val layoutBackupKey = stringPreferencesKey("phone_layout_before_gamepad_json")
    private val namedSkinsKey = stringPreferencesKey("named_skin_layouts_json")
    private val activeNamedSkinKey = stringPreferencesKey("active_named_skin_id")

    /** 以 CLAY 當默認預覽，其次為 legacy，最後為默認排版 */
    val layoutFlow: Flow<PhoneLayout> =
        context.layoutDataStore.data.map { prefs ->
            decodeSkinOrNull(prefs, "CLAY")
                ?: runCatching {
                        // Decoding sits inside runCatching, so malformed legacy JSON falls through
                        // to DefaultLayout.phone() instead of failing the flow.
                        prefs[legacyLayoutKey]?.let {
                            json.decodeFromString(PhoneLayout.serializer(), it)
                        }
                    }
                    .getOrNull()
                    ?: DefaultLayout.phone()
        }

    /** 直接讀指定皮膚 */
    fun layoutFlow(skinId: String): Flow<PhoneLayout?> =
        context.layoutDataStore.data.map { prefs -> decodeSkinOrNull(prefs, skinId) }

    /** 讀一次 */
    suspend fun load(skinId: String): PhoneLayout? {
        // first() takes a single snapshot rather than collecting updates.
        val prefs = context.layoutDataStore.data.first()
        return decodeSkinOrNull(prefs, skinId)
    }

    /** 寫到指定皮膚 */
    suspend fun save(skinId: String, layout: PhoneLayout) {
        context.layoutDataStore.edit { prefs ->
            val key = skinLayoutKey(skinId)
            // Any incoming updatedAt is overwritten with the current epoch millis as a string.
            val withTs = layout.copy(updatedAt = System.currentTimeMillis().toString())
            prefs[key] = json.encodeToString(PhoneLayout.serializer(), withTs)
        }
    }

    /** 寫到 legacy */
    suspend fun save(layout: PhoneLayout) {
        context.layoutDataStore.edit { prefs ->
            val withTs = layout.copy(updatedAt = System.currentTimeMillis().toString())
            // Only this legacy key is written here; no per-skin key changes.
            prefs[legacyLayoutKey] =
                json.encodeToString(PhoneLayout.serializer(), withTs)
        }
    }

    suspend fun saveBackup(layout: PhoneLayout) {
        // Unlike save, the backup keeps the layout's own updatedAt.
        context.layoutDataStore.edit { prefs ->
            prefs[layoutBackupKey] = json.encodeToString(PhoneLayout.serializer(), layout)
        }
    }

    suspend fun loadBackup(): PhoneLayout? {
        val prefs = context.layoutDataStore.data.first()
        val raw = prefs[layoutBackupKey]
        if (raw.isNullOrBlank()) return null
        return runCatching { json.decodeFromString(PhoneLayout.serializer(), raw) }.getOrNull()
    }

    /** 舊資料遷移到當前皮膚 */
    suspend fun migrateLegacyIfNeeded(currentSkinId: String) {
        // Copies the raw legacy string without decoding, and only when the skin key is empty. The
        // legacy key is kept, and a second run does nothing because the skin key is then filled.
        context.layoutDataStore.edit { prefs ->
            val skinKey = skinLayoutKey(currentSkinId)
            if (prefs[skinKey].isNullOrBlank()) {
                val legacy = prefs[legacyLayoutKey]
                if (!legacy.isNullOrBlank()) prefs[skinKey] = legacy
            }
        }
    }

    private fun skinLayoutKey(skinId: String): Preferences.Key<String> {
        // uppercase() does not depend on the locale, so "clay" and "CLAY" both map to
        // "phone_layout_CLAY".
        val s = skinId.uppercase()
        return stringPreferencesKey("phone_layout_$s")
    }

    private fun decodeSkinOrNull(prefs: Preferences, skinId: String): PhoneLayout? {
        val raw = prefs[skinLayoutKey(skinId)]
        if (raw.isNullOrBlank()) return null
        // A decode failure returns null, so callers cannot tell corrupt data apart from missing
        // data.
        return runCatching { json.decodeFromString(PhoneLayout.serializer(), raw) }.getOrNull()
    }

    // ---------- Named skins ----------

    val namedCatalogFlow: Flow<NamedSkinCatalog> =
        context.layoutDataStore.data.map { prefs ->
            NamedSkinCatalog(
                items = decodeNamed(prefs[namedSkinsKey]),
                activeNamedId = prefs[activeNamedSkinKey],
            )
        }

    // Read, replace and write happen in one edit. A matching id is replaced at its position;
    // otherwise the item is appended. Activation is written in the same transaction.
    suspend fun upsertNamed(item: NamedSkinLayout, activate: Boolean = false) {
        context.layoutDataStore.edit { prefs ->
            val items = decodeNamed(prefs[namedSkinsKey]).toMutableList()
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx >= 0) items[idx] = item else items.add(item)
            prefs[namedSkinsKey] = json.encodeToString(ListSerializer(NamedSkinLayout.serializer()), items)
            if (activate) prefs[activeNamedSkinKey] = item.id
        }
    }

    // A blank base becomes the default name before it is checked against the names currently
    // stored.
    suspend fun uniqueNamedName(base: String): String =
        PresetNames.uniqueName(base.ifBlank { "导入排版" }, namedItems().map { it.name })

    suspend fun deleteNamed(id: String): Boolean {
        // This is set inside the edit block and read only after edit returns.
        var removed = false
        context.layoutDataStore.edit { prefs ->
            val list = decodeNamed(prefs[namedSkinsKey])
            if (list.any { it.id == id }) {
                val newList = list.filterNot { it.id == id }
                prefs[namedSkinsKey] =
                    json.encodeToString(ListSerializer(NamedSkinLayout.serializer()), newList)
                // The active id is cleared only when it pointed at the removed item.
                if (prefs[activeNamedSkinKey] == id) prefs.remove(activeNamedSkinKey)
                removed = true
            }
        }
        return removed
    }

    // The copy gets a millis-based id, and the suffix is appended to the name without a uniqueness
    // check, for example "Race" becomes "Race 副本".
    suspend fun duplicateNamed(id: String, copySuffix: String = " 副本"): NamedSkinLayout? {
        val src = namedItems().firstOrNull { it.id == id } ?: return null
        val dup =
            src.copy(
                id = "named-${System.currentTimeMillis()}",
                name = src.name + copySuffix,
                layout = src.layout.copy(updatedAt = System.currentTimeMillis().toString()),
            )
        upsertNamed(dup, activate = false)
        return dup
    }

    suspend fun findNamedByName(name: String): NamedSkinLayout? {
        val prefs = context.layoutDataStore.data.first()
        // The match ignores case and the first one wins, so with "A" and "a" stored, a search for
        // "a" returns "A".
        return decodeNamed(prefs[namedSkinsKey]).firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    suspend fun setActiveNamedId(id: String?) {
        context.layoutDataStore.edit { prefs ->
            if (!id.isNullOrBlank()) prefs[activeNamedSkinKey] = id else prefs.remove(activeNamedSkinKey)
        }
    }

    suspend fun clearActiveNamed() = setActiveNamedId(null)

    suspend fun namedItems(): List<NamedSkinLayout> {
        val prefs = context.layoutDataStore.data.first()
        return decodeNamed(prefs[namedSkinsKey])
    }

    private fun decodeNamed(raw: String?): List<NamedSkinLayout> {
        if (raw.isNullOrBlank()) return emptyList()
        // A corrupt list decodes as empty, so the next upsertNamed writes a list that holds only
        // its item.
        return runCatching { json.decodeFromString(ListSerializer(NamedSkinLayout.serializer()), raw) }
            .getOrElse { emptyList() }
    }
}
