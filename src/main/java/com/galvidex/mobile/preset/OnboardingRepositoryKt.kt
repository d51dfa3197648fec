/*
 * Gives every Context access to one preferences DataStore, which the property delegate creates
 * lazily.
 */
@file:JvmName("OnboardingRepositoryKt")

package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore by preferencesDataStore(name = "pinger_settings")
