package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The file name identifies the stored data, so renaming it orphans saved presets.
 */
private val Context.presetDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinger_presets")
