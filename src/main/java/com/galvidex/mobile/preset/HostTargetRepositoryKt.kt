/*
 * Provides the Context extension for the DataStore that HostTargetRepository uses, backed by the
 * preferences file named pinger_host.
 */
@file:JvmName("HostTargetRepositoryKt")

package com.galvidex.mobile.preset

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.hostDataStore: DataStore<Preferences> by preferencesDataStore(name = "pinger_host")
