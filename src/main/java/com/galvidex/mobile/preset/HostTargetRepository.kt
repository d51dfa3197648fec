/*
 * Stores the selected HostTarget as its name string in a Preferences DataStore, and reads it back
 * as a flow of HostTarget values.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class HostTargetRepository(private val context: Context) {

    private val hostKey = stringPreferencesKey("host_target")

    /**
     * Emits again after each store change, such as a setHost write; an unset key passes null to
     * fromName.
     */
    val hostFlow: Flow<HostTarget> = context.hostDataStore.data.map { prefs ->
        HostTarget.fromName(prefs[hostKey])
    }

    suspend fun setHost(target: HostTarget) {
        context.hostDataStore.edit { it[hostKey] = target.name }
    }
}
