package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one instance per process; opening this file through a second DataStore
 * throws.
 */
private val Context.layoutDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pinger_layout"
)
