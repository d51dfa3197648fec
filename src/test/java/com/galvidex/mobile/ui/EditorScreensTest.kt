/*
 * Composes MoreSettingsScreen and SymbolPickerDialog against a real PingerViewModel and checks
 * that choices made through them reach the haptic, sound, trackpad and layout state. Writes made
 * by the view model run on the main looper, so settle idles that looper inside waitUntil until the
 * stored values read back. The settings test records the stored values first and writes them back
 * at the end, and the picker test leaves the layout editor afterwards.
 */
package com.galvidex.mobile.ui

import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.AppScreen
import com.galvidex.mobile.R
import com.galvidex.mobile.ViewModels
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.HapticRepository
import com.galvidex.mobile.preset.SfxRepository
import com.galvidex.mobile.preset.TrackpadRepository
import com.galvidex.mobile.ui.symbols.SymbolLibrary
import com.galvidex.mobile.ui.symbols.SymbolPickerDialog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** More settings and the symbol picker, composed with a real view model. (The shortcut editor runs from MainActivity in AppTest.) */
@RunWith(RobolectricTestRunner::class)
class EditorScreensTest {
    /**
     * Not a rule by itself: withComponentActivity wraps it in a chain that declares
     * ComponentActivity before it runs.
     */
    val compose = createComposeRule()
    @get:Rule
    val rules = withComponentActivity(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    @get:Rule
    val viewModels = ViewModels()
    /**
     * Lazy, so the view model is made when a test first uses it, after the rules have started.
     */
    private val vm by lazy { viewModels.make() }

    /**
     * Each poll advances the main looper by 20 ms, so view model work posted there runs between
     * checks of done.
     */
    private fun settle(done: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        done()
    }

    @Test
    fun moreSettingsStoresHapticSoundAndTrackpadChoices() {
        // The stored values before the test, restored at the end, in the order haptic intensity,
        // sound enabled, sound volume, trackpad sensitivity.
        val old = runBlocking {
            listOf(
                HapticRepository(context).intensityFlow.first(), SfxRepository(context).enabledFlow.first(),
                SfxRepository(context).volumeFlow.first(), TrackpadRepository(context).prefsFlow.first().sensitivity,
            )
        }
        compose.setContent {
            val intensity by vm.hapticIntensity.collectAsState()
            val sfxEnabled by vm.sfxEnabled.collectAsState()
            val sfxVolume by vm.sfxVolume.collectAsState()
            val prefs by vm.trackpadPrefs.collectAsState()
            // Only the haptic, sound on/off, volume and sensitivity callbacks reach the view
            // model; the other callbacks do nothing.
            MoreSettingsScreen(
                intensity = intensity,
                vibrationSupported = true,
                onPickIntensity = { vm.setHapticIntensity(it) },
                onTestHaptic = { vm.testHaptic() },
                sfxEnabled = sfxEnabled,
                sfxVolume = sfxVolume,
                sfxPackId = "",
                sfxRecords = emptyList(),
                onSfxEnabledChange = { vm.setSfxEnabled(it) },
                onSfxVolume = { vm.setSfxVolume(it) },
                onSfxPackId = {},
                onImportSfxPack = {},
                onDeleteSfx = {},
                onTestSfxTap = {},
                onTestSfxTick = {},
                invertPanelSwipe = false,
                onInvertPanelSwipe = {},
                splashEnabled = true,
                onSplashEnabled = {},
                trackpadPrefs = prefs,
                onTrackpadSensitivity = { vm.setTrackpadSensitivity(it) },
                onTrackpadNaturalScroll = {},
                onTrackpadGestureProfile = {},
                onBack = {},
            )
        }
        // Test plays while haptics are Off; a pad's tap afterwards still plays nothing.
        compose.onAllNodesWithText(context.getString(R.string.edit_haptic_off))[0].performClick()
        // The test button vibrates even though Off was just chosen.
        compose.onNodeWithText(context.getString(R.string.edit_haptic_test)).performClick()
        val vibrator = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        assertEquals(true, vibrator.isVibrating)
        // Clears the shadow's vibration state so the next check sees only what tickTap does.
        ShadowVibrator.reset()
        vm.hapticHelper.tickTap()
        // With haptics Off, the tap starts no vibration.
        assertEquals(false, vibrator.isVibrating)
        compose.onNodeWithText(context.getString(R.string.edit_haptic_strong)).performClick()
        // "Off" of haptics, sound and panel swipe, in that order.
        compose.onAllNodesWithText(context.getString(R.string.edit_sfx_off))[1].performClick()
        // Sliders in screen order: index 0 sets the sound volume, index 1 the trackpad
        // sensitivity.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        // Waits until all four choices read back from fresh repositories, since the writes finish
        // asynchronously.
        settle {
            runBlocking {
                SfxRepository(context).enabledFlow.first() == false && SfxRepository(context).volumeFlow.first() == 0.3f &&
                    TrackpadRepository(context).prefsFlow.first().sensitivity == 1.5f &&
                    HapticRepository(context).intensityFlow.first() == HapticIntensity.STRONG
            }
        }
        // The casts restore each element's type from the list of Any; the order matches how old
        // was built.
        vm.setHapticIntensity(old[0] as HapticIntensity)
        vm.setSfxEnabled(old[1] as Boolean)
        vm.setSfxVolume(old[2] as Float)
        vm.setTrackpadSensitivity(old[3] as Float)
        // Waits for the restored values to be stored, so they are written before the ViewModels
        // rule cancels the scope.
        settle {
            runBlocking {
                SfxRepository(context).volumeFlow.first() == old[2] && SfxRepository(context).enabledFlow.first() == old[1] &&
                    TrackpadRepository(context).prefsFlow.first().sensitivity == old[3] && HapticRepository(context).intensityFlow.first() == old[0]
            }
        }
    }

    @Test
    fun symbolPickerSetsTheSlotsSymbol() {
        // The symbol is changed through the layout editor, so the view model has to reach that
        // screen first.
        vm.openLayoutEditor()
        settle { vm.uiState.value.screen == AppScreen.LAYOUT_EDITOR }
        // The first enabled slot; its current symbol becomes the picker's selection.
        val slot = vm.uiState.value.layout.enabledSlots().first()
        compose.setContent {
            SymbolPickerDialog(
                catalog = SymbolLibrary.catalog(context),
                selectedId = slot.skinSymbolId,
                onSelect = { vm.updateLayoutSlotSymbol(slot.controlId, it) },
                onClearOverride = { vm.updateLayoutSlotSymbol(slot.controlId, null) },
                onDismiss = {},
            )
        }
        // Picking the Undo entry should set the slot's symbol id to undo.
        compose.onNodeWithText("Undo").performClick()
        settle { vm.uiState.value.layout.slots.first { it.controlId == slot.controlId }.skinSymbolId == "undo" }
        // Discards the layout edit and returns the view model to the controller screen.
        vm.discardLayoutEdit()
        vm.openController()
    }
}
