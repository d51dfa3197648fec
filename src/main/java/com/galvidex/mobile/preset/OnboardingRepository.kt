/*
 * Keeps three boolean onboarding and display settings in the shared preferences DataStore. Each
 * setting is read as a Flow that maps every preferences snapshot to a Boolean, using a default
 * when its key is absent. A suspend setter edits one key, and the matching Flow then emits the new
 * value.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class OnboardingRepository(
    private val context: Context,
) {
    /**
     * Only this exact key name is read, so a value stored under any other name counts as unset and
     * the guide reads as unseen.
     */
    private val connectGuideSeenV2Key = booleanPreferencesKey("connect_guide_seen_v2")
    private val splashAnimationEnabledKey = booleanPreferencesKey("splash_animation_enabled")
    private val invertPanelSwipeKey = booleanPreferencesKey("invert_panel_swipe")

    /**
     * An absent key or a stored false both yield false.
     */
    val connectGuideSeen: Flow<Boolean> = context.settingsDataStore.data
        .map { prefs -> prefs[connectGuideSeenV2Key] == true }

    // Enabled unless explicitly turned off.
    val splashAnimationEnabled: Flow<Boolean> = context.settingsDataStore.data
        .map { prefs -> prefs[splashAnimationEnabledKey] != false }

    val invertPanelSwipe: Flow<Boolean> = context.settingsDataStore.data
        .map { prefs -> prefs[invertPanelSwipeKey] == true }

    /**
     * The default of true lets callers mark the guide as seen without passing an argument.
     */
    suspend fun setConnectGuideSeen(seen: Boolean = true) {
        context.settingsDataStore.edit { prefs ->
            prefs[connectGuideSeenV2Key] = seen
        }
    }

    suspend fun setSplashAnimationEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { prefs ->
            prefs[splashAnimationEnabledKey] = enabled
        }
    }

    suspend fun setInvertPanelSwipe(invert: Boolean) {
        context.settingsDataStore.edit { prefs ->
            prefs[invertPanelSwipeKey] = invert
        }
    }
}
