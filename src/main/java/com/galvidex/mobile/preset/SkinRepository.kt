package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one DataStore per process; renaming "pinger_skin" orphans data already
 * stored.
 */
internal val Context.skinDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinger_skin")
