/*
 * Stores the transport mode and console host IP and port in transportModeDataStore, exposing each
 * as a Flow mapped from the store's data and writing each through a suspend edit call. Ports pass
 * through normalizePort both when written and when read back.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the transport mode and the console host address.
 */
class TransportModeRepository(private val context: Context) {

    private val modeKey = stringPreferencesKey("transport_mode")
    private val hostIpKey = stringPreferencesKey("console_host_ip")
    private val hostPortKey = intPreferencesKey("console_host_port")

    /**
     * fromName receives null until a mode has been saved.
     */
    val modeFlow: Flow<TransportMode> = context.transportModeDataStore.data.map { prefs ->
        TransportMode.fromName(prefs[modeKey])
    }

    /**
     * An unset IP is emitted as an empty string, never null.
     */
    val hostIpFlow: Flow<String> = context.transportModeDataStore.data.map { prefs ->
        prefs[hostIpKey] ?: ""
    }

    /**
     * An unset port reads as DEFAULT_WIFI_PORT; a stored value of 70000 would emit 65535.
     */
    val hostPortFlow: Flow<Int> = context.transportModeDataStore.data.map { prefs ->
        normalizePort(prefs[hostPortKey] ?: DEFAULT_WIFI_PORT)
    }

    suspend fun setMode(mode: TransportMode) {
        // The enum name is stored so that fromName can read it back.
        context.transportModeDataStore.edit { prefs -> prefs[modeKey] = mode.name }
    }

    suspend fun setHostIp(ip: String) {
        // Surrounding whitespace is removed before storing.
        context.transportModeDataStore.edit { prefs -> prefs[hostIpKey] = ip.trim() }
    }

    suspend fun setHostPort(port: Int) {
        context.transportModeDataStore.edit { prefs -> prefs[hostPortKey] = normalizePort(port) }
    }

    companion object {
        /** Falls back to the default port for 0, otherwise clamps into the valid port range. */
        fun normalizePort(port: Int): Int = port.takeIf { it != 0 }?.coerceIn(1, 65535) ?: DEFAULT_WIFI_PORT
    }
}
