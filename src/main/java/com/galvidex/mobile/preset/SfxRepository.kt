/*
 * Keeps three sound-effect settings in one preferences DataStore and exposes each as a Flow that
 * falls back to a default when unset. Each setter suspends while it writes one key, and volume is
 * clamped to 0..1 on write and again on read.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.ranges.coerceIn

/**
 * The delegate keeps one DataStore per process for this file name.
 */
private val Context.sfxDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinger_sfx")

/** Sound-effect settings backed by DataStore Preferences. */
class SfxRepository(private val context: Context) {

    private val enabledKey = booleanPreferencesKey("sfx_enabled")
    private val packIdKey = stringPreferencesKey("sfx_pack_id")
    private val volumeKey = floatPreferencesKey("sfx_volume")

    // Emits again on any change in the file, even when this key is unchanged.
    val enabledFlow: Flow<Boolean> = context.sfxDataStore.data.map { prefs ->
        prefs[enabledKey] ?: true
    }

    val packIdFlow: Flow<String> = context.sfxDataStore.data.map { prefs ->
        prefs[packIdKey] ?: "builtin.mx-brown"
    }

    // Clamping here also covers stored values out of range; for example, 1.4 reads as 1.0.
    val volumeFlow: Flow<Float> = context.sfxDataStore.data.map { prefs ->
        (prefs[volumeKey] ?: 0.7f).coerceIn(0f, 1f)
    }

    suspend fun setEnabled(enabled: Boolean) {
        context.sfxDataStore.edit { it[enabledKey] = enabled }
    }

    suspend fun setPackId(id: String) {
        context.sfxDataStore.edit { it[packIdKey] = id }
    }

    suspend fun setVolume(volume: Float) {
        context.sfxDataStore.edit { it[volumeKey] = volume.coerceIn(0f, 1f) }
    }
}
