// The host's part of the README's start command, not part of the app: Robolectric stands in for the phone.
// It launches MainActivity with native graphics, the Bluetooth HID host stand-in installed, the start's runtime
// permissions granted and, when -Dpinger.wifi=<ip>:<port> is given, the app's own PC IP and port settings pointed
// at the Wi-Fi stand-in. It lets the splash resolve and saves PNGs into target/screens/: start.png (what shows
// first), controller.png (after a tap on the connect guide's Skip, when the guide shows), then one per name in
// -Dpinger.screens: an AppScreen name, or a sheet opened by its two-finger swipe (presets, status, edit). Each
// screen is saved once the view model shows it; while a screen asks for portrait (the numpad, the portrait typing
// pad, the shortcut editor) the host turns the window as the phone's system would, and back after.
// Robolectric draws no WebView, so a stage skin shows an empty stage: the skin is set from -Dpinger.skin through
// the app's own skin setting, VIBE (the Compose widget pad) when none is given. A language tag among the names
// (zh, en, ko, ja) picks that language in the Edit sheet's language row; the host then does what the phone's system
// does with the app's language request (Robolectric only stores it): the activity shows in that language.
// Every screen is the app's own.
package com.galvidex.mobile.stubs

import android.Manifest
import android.app.Application
import android.app.LocaleManager
import android.graphics.Bitmap
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Canvas
import android.view.Display
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.AppScreen
import com.galvidex.mobile.MainActivity
import com.galvidex.mobile.PingerViewModel
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.SkinRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.TransportModeRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Before the activity starts: the HID host stand-in, and the Wi-Fi address when one is given. */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                HidHostStandIn.install(app)
                shadowOf(app).grantPermissions(
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                )
                runBlocking { SkinRepository(app).setSkinId(System.getProperty("pinger.skin")?.takeIf { it.isNotBlank() } ?: "VIBE") }
                System.getProperty("pinger.wifi")?.takeIf { it.isNotBlank() }?.let { address ->
                    val repo = TransportModeRepository(app)
                    runBlocking {
                        repo.setMode(TransportMode.WIFI)
                        repo.setHostIp(address.substringBeforeLast(':'))
                        address.substringAfterLast(':', "").toIntOrNull()?.let { repo.setHostPort(it) }
                    }
                }
                base.evaluate()
            }
        }
    }.around(compose)

    private val outDir = File(System.getProperty("pinger.screensDir", "screens")) // the run directory is target/

    private fun settle(ms: Long) {
        compose.mainClock.advanceTimeBy(ms)
        compose.waitForIdle()
    }

    private fun save(name: String) {
        settle(1_500)
        lateinit var bitmap: Bitmap
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        val file = File(outDir, "$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    /** A two-finger swipe by [dx], [dy] across the middle of the screen. */
    private fun swipe(dx: Float, dy: Float) = compose.onRoot().performTouchInput {
        val a = Offset(centerX - 60f, centerY)
        val b = Offset(centerX + 60f, centerY)
        down(0, a)
        down(1, b)
        for (i in 1..10) {
            moveTo(0, a + Offset(dx * i / 10, dy * i / 10))
            moveTo(1, b + Offset(dx * i / 10, dy * i / 10))
        }
        up(0)
        up(1)
    }

    /** The phone's system at work: once the app asks for a language, the activity shows in it. */
    private fun applyRequestedLanguage() {
        val asked = { compose.activity.getSystemService(LocaleManager::class.java)!!.applicationLocales }
        settleUntil { !asked().isEmpty }
        val locales = asked()
        if (locales.isEmpty) return
        applyConfiguration { setLocales(locales) }
    }

    /**
     * Hands the activity's window a changed configuration in place. Recreating here would never draw: the system
     * splash waits on a composition that the test clock only runs between steps.
     */
    private fun applyConfiguration(change: Configuration.() -> Unit) = compose.runOnUiThread {
        val activity = compose.activity
        val config = Configuration(activity.resources.configuration).apply(change)
        @Suppress("DEPRECATION")
        for (res in listOf(activity.application.resources, activity.resources)) res.updateConfiguration(config, res.displayMetrics)
        activity.window.decorView.dispatchConfigurationChanged(config)
    }

    /**
     * The phone's system turning the window as the activity asks: portrait (the same device, width and height
     * swapped) while a screen requests it, landscape again once the request is released.
     */
    private fun turnAsRequested() {
        val portrait = compose.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if ((compose.activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) == portrait) return
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, if (portrait) "+port" else "+land")
        applyConfiguration {
            orientation = if (portrait) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
        }
        compose.runOnUiThread { Shadow.extract<ShadowViewRootImpl>(compose.activity.window.decorView.viewRootImpl).callDispatchResized() }
        settle(500)
    }

    /** Runs the test clock in small steps until [done] holds, for up to five seconds. */
    private fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            settle(20)
        }
    }

    @Test
    fun start() {
        settle(4_000)
        save("start")
        val skip = compose.activity.getString(R.string.guide_skip)
        if (compose.onAllNodesWithText(skip).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText(skip).performClick()
        save("controller")
        val vm = ViewModelProvider(compose.activity)[PingerViewModel::class.java]
        val names = System.getProperty("pinger.screens").orEmpty().split(',', ' ').filter { it.isNotBlank() }
        for (name in names) {
            val screen = when (name.lowercase()) {
                "controller", "presets", "status", "edit", "zh", "en", "ko", "ja" -> AppScreen.CONTROLLER
                else -> AppScreen.valueOf(name.uppercase())
            }
            compose.runOnUiThread {
                when (screen) {
                    AppScreen.CONTROLLER -> vm.openController()
                    AppScreen.PRESET_EDITOR -> vm.openPresetEditor()
                    AppScreen.LAYOUT_EDITOR -> vm.openLayoutEditor()
                    AppScreen.FULL_KEYBOARD -> vm.openFullKeyboard()
                    AppScreen.CALC_NUMPAD -> vm.openCalcNumpad()
                    AppScreen.TRACKPAD -> vm.openTrackpad()
                    AppScreen.PORTRAIT_IME_TRACKPAD -> vm.openPortraitImeTrackpad()
                    AppScreen.MORE_SETTINGS -> vm.openMoreSettings()
                }
            }
            // Some screens open after a coroutine's reads: waited for on the view model, then composed.
            settleUntil { vm.uiState.value.screen == screen }
            settle(500)
            turnAsRequested()
            when (name.lowercase()) {
                "presets" -> swipe(-600f, 0f)
                "status" -> swipe(600f, 0f)
                "edit" -> swipe(0f, -500f)
                "zh", "en", "ko", "ja" -> {
                    swipe(0f, -500f)
                    settle(1_000)
                    compose.onNodeWithText(AppLocale.fromTag(name).label).performScrollTo().performClick()
                    compose.onRoot().performTouchInput { click(Offset(centerX, 10f)) }
                    applyRequestedLanguage()
                }
            }
            save(name.lowercase())
            // A tap on the scrim beside an open sheet closes it, as a user would.
            when (name.lowercase()) {
                "presets" -> compose.onRoot().performTouchInput { click(Offset(width - 10f, centerY)) }
                "status" -> compose.onRoot().performTouchInput { click(Offset(10f, centerY)) }
                "edit" -> compose.onRoot().performTouchInput { click(Offset(centerX, 10f)) }
            }
            compose.runOnUiThread { vm.openController() }
            settle(500)
            turnAsRequested()
        }
    }
}
