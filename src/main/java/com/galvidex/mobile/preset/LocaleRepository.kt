/*
 * Stores the app's chosen locale as a tag in a preferences DataStore. It exposes that choice as a
 * flow and fixes the first-run value. ensureInitialized writes the system locale once, and
 * setLocale overwrites it later.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.localeDataStore by preferencesDataStore(name = "pinger_locale")

class LocaleRepository(private val context: Context) {

    private val key = stringPreferencesKey("app_locale")

    // When no tag is stored yet, the flow reports the system locale without saving it, so its
    // value can change with the system until ensureInitialized or setLocale writes a tag.
    val localeFlow: Flow<AppLocale> = context.localeDataStore.data.map { prefs ->
        val tag = prefs[key]
        if (tag != null) AppLocale.fromTag(tag) else AppLocale.fromSystem(context)
    }

    suspend fun ensureInitialized(): AppLocale {
        // ZH is only an initial value; both branches inside edit overwrite it before it is
        // returned.
        var initial = AppLocale.ZH
        // The read and the first write happen in one edit transaction, so a tag stored
        // concurrently is not overwritten by the system locale.
        context.localeDataStore.edit { prefs ->
            val existing = prefs[key]
            if (existing != null) {
                initial = AppLocale.fromTag(existing)
            } else {
                // First run: adopt the system locale and persist it
                initial = AppLocale.fromSystem(context)
                prefs[key] = initial.tag
            }
        }
        return initial
    }

    suspend fun setLocale(locale: AppLocale) {
        context.localeDataStore.edit { prefs ->
            prefs[key] = locale.tag
        }
    }
}
