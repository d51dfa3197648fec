package com.galvidex.mobile

import android.content.Context
import android.content.res.Configuration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.LocaleRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** values-zh/-ko/-ja resolve per locale, and the stored language pick survives a new LocaleRepository. */
@RunWith(RobolectricTestRunner::class)
class LocaleStringsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val key = stringPreferencesKey("app_locale")
    private var storedBefore: String? = null

    // The file-private, process-wide DataStore behind LocaleRepository, so the test can put back
    // exactly what was stored before it (including "nothing stored").
    @Suppress("UNCHECKED_CAST")
    private val store: DataStore<Preferences>
        get() = Class.forName("com.galvidex.mobile.preset.LocaleRepositoryKt")
            .getDeclaredMethod("getLocaleDataStore", Context::class.java)
            .apply { isAccessible = true }
            .invoke(null, context) as DataStore<Preferences>

    @Before
    fun rememberStoredLocale() = runBlocking { storedBefore = store.data.first()[key] }

    @After
    fun restoreStoredLocale() = runBlocking<Unit> {
        store.edit { prefs -> storedBefore?.let { prefs[key] = it } ?: prefs.remove(key) }
    }

    private fun connectToPc(tag: String): String {
        val config = Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return context.createConfigurationContext(config).getString(R.string.status_connect_pc)
    }

    @Test
    fun connectionSheetButtonIsTranslatedPerLocale() {
        assertEquals("Connect to PC", connectToPc("en"))
        assertEquals("连接电脑", connectToPc("zh"))
        assertEquals("PC에 연결", connectToPc("ko"))
        assertEquals("PC に接続", connectToPc("ja"))
    }

    @Test
    fun storedPickSurvivesNewRepository() = runBlocking {
        LocaleRepository(context).setLocale(AppLocale.KO)
        assertEquals(AppLocale.KO, LocaleRepository(context).localeFlow.first())
    }
}
