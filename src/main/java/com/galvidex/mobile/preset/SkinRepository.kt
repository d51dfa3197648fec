package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process; renaming "pinger_skin" orphans data already
 * stored.
 */
internal val Context.skinDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinger_skin")

class SkinRepository(private val context: Context) {
    private val skinKey = stringPreferencesKey("controller_skin")
    /**
     * Saved values are found by these key strings, so renaming one drops what users already
     * stored.
     */
    private val hiddenSkinsKey = stringSetPreferencesKey("hidden_builtin_skin_names")
    private val showKeyLabelsKey = booleanPreferencesKey("show_key_labels")
    private val showKeyIconsKey = booleanPreferencesKey("show_key_icons")

    // Flow of the selected skin id
    val skinIdFlow: Flow<String> = context.skinDataStore.data.map { preferences ->
        // Default to "CLAY" if no skin has been saved yet
        preferences[skinKey] ?: "CLAY"
    }

    /**
     * Flow of hidden skin names
     */
    val hiddenSkinNamesFlow: Flow<Set<String>> = context.skinDataStore.data.map { preferences ->
        preferences[hiddenSkinsKey] ?: emptySet()
    }

    /**
     * Flow for whether key labels are shown (default true)
     */
    val showKeyLabelsFlow: Flow<Boolean> = context.skinDataStore.data.map { preferences ->
        preferences[showKeyLabelsKey] ?: true
    }

    /**
     * Flow for whether key icons are shown (default false)
     */
    val showKeyIconsFlow: Flow<Boolean> = context.skinDataStore.data.map { preferences ->
        preferences[showKeyIconsKey] ?: false
    }

    suspend fun setSkinId(id: String) {
        context.skinDataStore.edit { settings ->
            settings[skinKey] = id
        }
    }

    /**
     * Hide or show a built-in skin by its name
     */
    suspend fun setSkinHidden(skinName: String, hidden: Boolean) {
        // The edit block reads and writes the set as one transaction, so two toggles running at
        // once cannot overwrite each other's change.
        context.skinDataStore.edit { settings ->
            val current = settings[hiddenSkinsKey]?.toMutableSet() ?: mutableSetOf()
            // Adding a name already hidden, or removing one not present, leaves the set unchanged.
            if (hidden) current.add(skinName) else current.remove(skinName)
            // Un-hiding the last skin stores an empty set; the key stays present.
            settings[hiddenSkinsKey] = current
        }
    }

    /**
     * Set whether key labels should be displayed
     */
    suspend fun setShowKeyLabels(show: Boolean) {
        context.skinDataStore.edit { settings ->
            settings[showKeyLabelsKey] = show
        }
    }

    /**
     * Set whether key icons should be displayed
     */
    suspend fun setShowKeyIcons(show: Boolean) {
        context.skinDataStore.edit { settings ->
            settings[showKeyIconsKey] = show
        }
    }

    /**
     * Separates a missing key from a stored false, since the flow reports false for both.
     * "effective" applies the same default as the flow.
     */
    suspend fun debugShowKeyIconsSnapshot(): Map<String, Any?> {
        val prefs = context.skinDataStore.data.first()
        return mapOf(
            "keyPresent" to prefs.contains(showKeyIconsKey),
            "stored" to prefs[showKeyIconsKey],
            "effective" to (prefs[showKeyIconsKey] ?: false)
        )
    }
}
