package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.hapticDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinger_haptics")

/** Haptic settings backed by DataStore Preferences. */
class HapticRepository(private val context: Context) {

    private val enabledKey = booleanPreferencesKey("enabled")
    private val intensityKey = stringPreferencesKey("intensity")

    val enabledFlow: Flow<Boolean> = context.hapticDataStore.data.map { it[enabledKey] ?: true }

    val intensityFlow: Flow<HapticIntensity> =
        context.hapticDataStore.data.map { HapticIntensity.fromName(it[intensityKey]) }

    suspend fun setEnabled(enabled: Boolean) {
        context.hapticDataStore.edit { it[enabledKey] = enabled }
    }

    suspend fun setIntensity(intensity: HapticIntensity) {
        context.hapticDataStore.edit { it[intensityKey] = intensity.name }
    }
}
