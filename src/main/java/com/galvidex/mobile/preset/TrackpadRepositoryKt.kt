/*
 * Declares the Context-level Preferences DataStore that backs the trackpad settings.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.trackpadDataStore by preferencesDataStore(name = "pinger_trackpad")
