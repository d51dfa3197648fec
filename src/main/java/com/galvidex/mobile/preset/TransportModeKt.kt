/*
 * Declares the Preferences DataStore for the transport mode, plus a default WiFi port number.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.transportModeDataStore by preferencesDataStore(name = "pinger_transport_mode")

const val DEFAULT_WIFI_PORT = 8766
