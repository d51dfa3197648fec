/*
 * At process start, gets the stored locale from the repository on an IO coroutine, then applies it
 * app-wide on the main thread.
 */
package com.galvidex.mobile

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.LocaleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PingerApp : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher keeps
     * the repository call off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The launch is asynchronous, so onCreate returns before the locale is applied and early UI
     * may show the previous locale.
     */
    override fun onCreate() {
        super.onCreate()
        // Apply the locale from LocaleRepository on startup.
        appScope.launch {
            val repo = LocaleRepository(this@PingerApp)
            val locale = repo.ensureInitialized()
            // The hop back to Main makes applyLocale run on the main thread.
            withContext(Dispatchers.Main) {
                applyLocale(locale)
            }
        }
    }

    companion object {
        fun applyLocale(locale: AppLocale) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale.tag))
        }
    }
}
