/*
 * Persists trackpad settings in a Preferences DataStore and exposes them as a flow of
 * TrackpadPrefs, filling in defaults for missing keys. Each suspend setter edits a single key, and
 * collectors of the flow see the change.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TrackpadRepository(private val context: Context) {
    private val sensitivityKey = floatPreferencesKey("sensitivity")
    private val naturalScrollKey = booleanPreferencesKey("natural_scroll")
    private val gestureKey = stringPreferencesKey("gesture_profile")

    /**
     * Sensitivity is clamped on read as well as on write, so a stored 4.0 arrives as 2.5; a
     * missing sensitivity reads as 1.0 and a missing natural scroll as true.
     */
    val prefsFlow: Flow<TrackpadPrefs> = context.trackpadDataStore.data.map { prefs ->
        TrackpadPrefs(
            (prefs[sensitivityKey] ?: 1.0f).coerceIn(0.35f, 2.5f),
            prefs[naturalScrollKey] ?: true,
            TrackpadGestureProfile.fromName(prefs[gestureKey]),
        )
    }

    suspend fun setSensitivity(value: Float) {
        context.trackpadDataStore.edit { prefs ->
            prefs[sensitivityKey] = value.coerceIn(0.35f, 2.5f)
        }
    }

    suspend fun setNaturalScroll(enabled: Boolean) {
        context.trackpadDataStore.edit { prefs ->
            prefs[naturalScrollKey] = enabled
        }
    }

    suspend fun setGestureProfile(profile: TrackpadGestureProfile) {
        context.trackpadDataStore.edit { prefs ->
            prefs[gestureKey] = profile.name
        }
    }
}
