/*
 * Checks string resolution and the stored language pick. Translations are resolved from a context
 * with a copied configuration set to each locale, which leaves the app's own configuration
 * untouched. The stored-pick test writes through one LocaleRepository and reads through a new one.
 * After each test, English is stored again.
 */
package com.galvidex.mobile

import android.content.Context
import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.LocaleRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** values-zh/-ko/-ja resolve per locale, and the stored language pick survives a new LocaleRepository. */
@RunWith(RobolectricTestRunner::class)
class LocaleStringsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /** DataStore outlives the test's Application: leave English stored, as the other tests read it. */
    @After
    fun storeEnglishAgain() = runBlocking { LocaleRepository(context).setLocale(AppLocale.EN) }

    /**
     * The configuration is copied before its locale is set, so the shared resources keep their
     * locale.
     */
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
