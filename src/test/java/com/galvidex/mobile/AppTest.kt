/*
 * Drives the whole app from MainActivity on a landscape phone, through the UI and the shared view
 * model. The rule chain grants the runtime permissions before the activity is launched. Every test
 * starts after setup has walked or skipped the connect guide and an active preset exists. Tests
 * that change stored data put it back in finally blocks, because the stored preset, layout and
 * language outlive a single test. Rotation is simulated by changing the resource qualifiers and
 * recreating the activity, and the view model is looked up again on each access so that it
 * survives the recreate.
 */
package com.galvidex.mobile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.LocaleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import org.robolectric.shadows.ShadowDialog
import androidx.annotation.StringRes
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import com.galvidex.mobile.preset.AppLocale
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.LocaleRepository
import com.galvidex.mobile.preset.ModifierKey
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.GamepadLayouts
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The whole app from MainActivity, as a user starts it (landscape phone). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
class AppTest {
    /**
     * Not a rule on its own: it is wrapped by the chain below, so the permissions are granted
     * before it starts the activity.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The runtime permissions the app asks for at start are granted, as a user would. */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
        )
        // The grants happen as the chain is applied, before the inner statement runs. The
        // statement itself is returned unchanged.
        base
    }.around(compose)
    /**
     * Read from the current activity on every access. After a recreate the new activity hands back
     * the same retained view model.
     */
    private val vm get() = ViewModelProvider(compose.activity)[PingerViewModel::class.java]

    private fun text(@StringRes id: Int) = compose.activity.getString(id)
    /**
     * True when at least one node carries exactly this resource string, whether or not it is on
     * screen.
     */
    private fun shown(@StringRes id: Int) = compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Advances Compose's clock by the given time (500 ms unless stated), then waits for the UI to
     * be idle.
     */
    private fun settle(ms: Long = 500) {
        compose.mainClock.advanceTimeBy(ms)
        compose.waitForIdle()
    }

    @Before
    fun startAndPassTheGuide() {
        // Gives the splash time to finish before the guide or the controller is inspected.
        settle(4_000)
        // The first start shows the connect guide over the controller; a user may skip it.
        if (shown(R.string.guide_skip)) {
            // With no remembered hosts the optional connect step (05) is passed over, going forward and back.
            val at = { n: String -> compose.waitUntil(5_000) { compose.onAllNodesWithText("$n / 07").fetchSemanticsNodes().isNotEmpty() } }
            // Walks the guide: begin and next reach step 03, where picking Windows reveals a note
            // whose own next button leads to 04.
            compose.onNodeWithText(text(R.string.guide_begin)).performClick()
            compose.onNodeWithText(text(R.string.guide_next)).performClick()
            at("03")
            compose.onNodeWithText(text(R.string.host_windows)).performClick()
            compose.waitUntil(5_000) { shown(R.string.guide_3_note) }
            compose.onNodeWithText(text(R.string.guide_3_next)).performClick()
            at("04")
            // Forward from 04 lands on 06, and back from 06 returns to 04. Both jumps confirm that
            // step 05 is passed over.
            compose.onNodeWithText(text(R.string.guide_next)).performClick()
            at("06")
            compose.onNodeWithText(text(R.string.guide_prev)).performClick()
            at("04")
            // Skipping from 04 ends the guide.
            compose.onNodeWithText(text(R.string.guide_skip)).performClick()
        }
        settle()
        // Setup ends only once an active preset exists, which every test relies on.
        idleUntil(what = "active preset") { vm.uiState.value.activePreset != null }
    }

    private fun openEditSheet() {
        // The sheet is opened through the view model instead of a gesture. The call runs on the UI
        // thread because it changes UI state.
        compose.runOnUiThread { vm.requestOpenEditSheet() }
        // Waited for, not timed: after a recreate the controller may take longer to come up under load.
        compose.waitUntil(5_000) { shown(R.string.edit_full_keyboard) }
        settle()
    }

    @Test
    fun splashResolvesToTheController() {
        // Setup has already run through the splash, so this process has played it.
        assertTrue(MainActivity.splashPlayedThisProcess)
        assertEquals(AppScreen.CONTROLLER, vm.uiState.value.screen)
        openEditSheet()
        assertTrue(shown(R.string.edit_full_keyboard))
    }

    @Test
    fun editTilesOpenTheirScreensAndBackReturns() {
        val tiles = listOf(
            R.string.edit_full_keyboard to AppScreen.FULL_KEYBOARD,
            R.string.edit_trackpad to AppScreen.TRACKPAD,
            R.string.edit_numpad to AppScreen.CALC_NUMPAD,
            R.string.edit_shortcuts to AppScreen.PRESET_EDITOR,
            R.string.edit_more_settings to AppScreen.MORE_SETTINGS,
            R.string.edit_layout to AppScreen.LAYOUT_EDITOR,
            R.string.edit_portrait_ime to AppScreen.PORTRAIT_IME_TRACKPAD,
        )
        // Opening a tile leaves the sheet, so the sheet is reopened at the start of each round.
        for ((tile, screen) in tiles) {
            openEditSheet()
            // Scrolling first, because a tile may lie below the visible part of the sheet.
            compose.onNodeWithText(text(tile)).performScrollTo().performClick()
            idleUntil(what = "$screen") { vm.uiState.value.screen == screen }
            settle()
            // These screens ask for portrait. The test turns the device before pressing back and
            // turns it to landscape again afterwards.
            val portrait = screen in setOf(AppScreen.CALC_NUMPAD, AppScreen.PORTRAIT_IME_TRACKPAD, AppScreen.PRESET_EDITOR)
            if (portrait) rotate("+port")
            when (screen) {
                // The layout editor is left through discardLayoutEdit, so no layout is stored.
                AppScreen.LAYOUT_EDITOR -> compose.runOnUiThread { vm.discardLayoutEdit() }
                else -> {
                    // Matched as a substring, since the back label can be part of a longer text.
                    // It is waited for because the screen may still be coming up after a rotation.
                    val back = compose.onAllNodesWithText(text(R.string.action_back), substring = true)
                    compose.waitUntil(5_000) { back.fetchSemanticsNodes().isNotEmpty() }
                    back[0].performClick()
                }
            }
            settle()
            if (portrait) rotate("+land")
            // Every tile must return to the controller before the next one is tried.
            assertEquals(AppScreen.CONTROLLER, vm.uiState.value.screen)
        }
    }

    /**
     * The shortcut editor asks for portrait, where its rows get room: a shortcut that does not parse is refused, a
     * typed one is stored, and a new macro's card shows and can be bound to a row. Back returns to the controller.
     */
    @Test
    fun shortcutEditorTurnsToPortraitWhereItsRowsStoreBindingsAndMacros() {
        openEditSheet()
        compose.onNodeWithText(text(R.string.edit_shortcuts)).performScrollTo().performClick()
        idleUntil(what = "editor") { vm.uiState.value.screen == AppScreen.PRESET_EDITOR }
        settle()
        // The editor's orientation request is checked before the device is turned to match it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, compose.activity.requestedOrientation)
        rotate("+port")
        // Both lambdas re-read the view model's state on each call, so they see updates made after
        // their creation.
        val preset = { vm.uiState.value.activePreset!! }
        val newMacro = { preset().macros.firstOrNull { it.name == text(R.string.shortcut_new_macro_name) } }
        // The finally block resets the active preset to its built-in form, removing the new macro
        // and bindings even when an assertion fails.
        try {
            compose.onNodeWithText(text(R.string.shortcut_tab_macro)).performClick()
            compose.onNodeWithText(text(R.string.shortcut_new_macro)).performClick()
            // The new macro is found by its default name.
            idleUntil(what = "new macro") { newMacro() != null }
            assertTrue(compose.onAllNodesWithText(text(R.string.shortcut_macro_press_steps)).fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithText(text(R.string.shortcut_tab_single)).performClick()
            // Fields in order: the preset's name, then the first row's label and shortcut.
            val shortcut = compose.onAllNodes(hasSetTextAction())[2]
            // A snapshot taken before the bad input, so the test can show that a refused shortcut
            // changed no binding.
            val before = preset().bindings
            shortcut.performTextReplacement("Ctrl+Nope")
            compose.onAllNodesWithText(text(R.string.shortcut_apply))[0].performClick()
            compose.onNodeWithText(text(R.string.shortcut_parse_error)).assertExists()
            assertEquals(before, preset().bindings)
            shortcut.performTextReplacement("Ctrl+Shift+K")
            compose.onAllNodesWithText(text(R.string.shortcut_apply))[0].performClick()
            // K is usage 14 in the HID keyboard table (a is 4), so Ctrl+Shift+K must be stored as
            // key 14 with CTRL then SHIFT.
            val isNew = { a: KeyAction? -> a?.keys == listOf(14) && a.modifiers == listOf(ModifierKey.CTRL, ModifierKey.SHIFT) }
            // Reads the active preset through a fresh repository, so the check covers what was
            // persisted and not only the view model's memory.
            fun stored() = runBlocking { PresetRepository(compose.activity).catalogFlow.first() }.let { c -> c.presets.first { it.id == c.activePresetId } }
            idleUntil(what = "binding stored") { stored().bindings.any { isNew(it.action) } }
            // The first bind-macro button belongs to the first row. The new macro is then chosen
            // by its name.
            compose.onAllNodesWithText(text(R.string.shortcut_bind_macro))[0].performClick()
            compose.onNodeWithText(text(R.string.shortcut_new_macro_name)).performClick()
            idleUntil(what = "macro bound") { stored().bindings.any { it.macroId == newMacro()!!.id } }
        } finally {
            compose.runOnUiThread { vm.resetActivePresetToBuiltin() }
            // The preset counts as restored once the new macro is gone from the active preset.
            idleUntil(what = "preset restored") { newMacro() == null }
        }
        compose.onAllNodesWithText(text(R.string.action_back), substring = true)[0].performClick()
        settle()
        // Leaving the editor withdraws the portrait request.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.activity.requestedOrientation)
        rotate("+land")
        assertEquals(AppScreen.CONTROLLER, vm.uiState.value.screen)
    }

    /** The Edit sheet's PS5 tile brings up the DualSense pad; its exit chip brings the layout back. */
    @Test
    fun ps5TileBringsUpTheDualSensePadAndItsExitChipRestoresTheLayout() {
        val presetBefore = vm.uiState.value.activePreset!!.id
        val layoutBefore = vm.uiState.value.layout.name
        try {
            openEditSheet()
            compose.onNodeWithText(text(R.string.edit_ps5)).performScrollTo().performClick()
            // The pad is shown once the layout's name switches to the gamepad layout.
            idleUntil(what = "DualSense pad") { vm.uiState.value.layout.name == GamepadLayouts.LAYOUT_NAME }
            settle()
            compose.onNodeWithText(text(R.string.action_exit_ps5)).performClick()
            // The exit chip must bring back the exact layout that was active at the start.
            idleUntil(what = "layout restored") { vm.uiState.value.layout.name == layoutBefore }
            settle()
            assertFalse(shown(R.string.action_exit_ps5))
        } finally {
            // Puts back the preset that was active at the start, whether or not the steps passed.
            compose.runOnUiThread { vm.selectPreset(presetBefore) }
            idleUntil(what = "preset restored") { vm.uiState.value.activePreset?.id == presetBefore }
        }
    }

    /** A pick in the Edit sheet's language row is stored and asked of the system (which on a phone recreates the app in it). */
    @Test
    fun languagePickIsStoredAndAskedOfTheSystem() {
        openEditSheet()
        // The language row shows AppLocale labels rather than string resources, so the same text
        // is found in any locale.
        compose.onNodeWithText(AppLocale.ZH.label).performScrollTo().performClick()
        try {
            // Reads the application locales the app has asked of the system's LocaleManager.
            val asked = { compose.activity.getSystemService(LocaleManager::class.java)!!.applicationLocales }
            idleUntil(what = "Chinese asked") { asked()[0]?.language == "zh" }
            assertEquals("zh", asked()[0].language)
            assertEquals(AppLocale.ZH, runBlocking { LocaleRepository(compose.activity).localeFlow.first() })
        } finally {
            // DataStore outlives the test's Application: leave English stored, as the other tests read it.
            runBlocking { LocaleRepository(compose.activity).setLocale(AppLocale.EN) }
        }
    }

    /** The device turns as the screen asks (the activity is recreated, the view model stays). */
    private fun rotate(qualifiers: String) {
        // Qualifiers starting with "+" are applied on top of the current ones. The recreate then
        // brings the activity up under the new configuration.
        RuntimeEnvironment.setQualifiers(qualifiers)
        compose.activityRule.scenario.recreate()
        settle()
    }

    @Test
    fun layoutEditorMoveThenSaveIsStored() {
        val presetBefore = vm.uiState.value.activePreset!!.id
        // The expected preset id is checked together with the skin, because the test waits until
        // the skin change has also made that preset active.
        compose.runOnUiThread { vm.setSkin(ControllerSkin.VIBE) }
        idleUntil(what = "widget skin") { vm.uiState.value.skin == ControllerSkin.VIBE && vm.uiState.value.activePreset?.id == "vibe-win" }
        // Reads the TOP slot's left edge from a fresh LayoutRepository, that is, the stored value
        // and not the on-screen one.
        fun storedTopLeft() = runBlocking { LayoutRepository(compose.activity).load("VIBE")?.slots?.first { it.controlId == ControlId.TOP }?.l }
        val before = vm.uiState.value.layout.slots.first { it.controlId == ControlId.TOP }.l
        try {
            openEditSheet()
            compose.onNodeWithText(text(R.string.edit_layout)).performScrollTo().performClick()
            idleUntil(what = "editor") { vm.uiState.value.screen == AppScreen.LAYOUT_EDITOR }
            settle()
            // The controller stays composed (hidden) under the editor: the editor's key is the last one.
            // A tap selects the key, a drag then moves it.
            val keys = compose.onAllNodesWithText(text(R.string.vibe_inject_continue))
            // Two nodes carry this text; the last one is the editor's key.
            val key = keys[keys.fetchSemanticsNodes().size - 1]
            key.performClick()
            key.performTouchInput {
                down(center)
                // Ten moves of 10 px drag the key 100 px to the right, so the stored left edge
                // must grow.
                repeat(10) { moveBy(Offset(10f, 0f)) }
                up()
            }
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            // Read once the save is through: a first read racing DataStore's first write of a file can fail.
            idleUntil(what = "saved") { vm.uiState.value.screen == AppScreen.CONTROLLER && !vm.layoutSaveInProgress }
            assertTrue(storedTopLeft()!! > before)
        } finally {
            // Restores the skin's default layout, then returns the view model to the controller,
            // the CLAY skin and the preset it started with.
            runBlocking { LayoutRepository(compose.activity).save("VIBE", SkinLayouts.of(ControllerSkin.VIBE)) }
            compose.runOnUiThread { vm.openController(); vm.setSkin(ControllerSkin.CLAY); vm.selectPreset(presetBefore) }
            idleUntil(what = "skin restored") { vm.uiState.value.skin == ControllerSkin.CLAY && vm.uiState.value.activePreset?.id == presetBefore }
        }
    }

    @Test
    fun sharePackPickedInTheDocumentPickerAddsItsPreset() {
        val pack = File(compose.activity.cacheDir, "picked.pinger.json")
        // A minimal pack: the format tag, version 2 and one preset with no bindings.
        pack.writeText("""{"format":"pinger-mobile-pack","version":2,"preset":{"id":"picked","name":"Picked set","bindings":[]}}""")
        openEditSheet()
        compose.onNodeWithText(text(R.string.edit_import)).performScrollTo().performClick()
        settle()
        val shadow = shadowOf(compose.activity)
        // The import tile must have started a document picker for a result.
        val picker = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answers the picker as the user would, with the pack file's URI.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pack)))
        // The name is matched by prefix, not equality, and the imported preset must also have
        // become active.
        idleUntil(what = "imported preset, active") { vm.uiState.value.activePreset?.name?.startsWith("Picked set") == true }
        val added = vm.uiState.value.activePreset!!
        // Removes the imported preset so later tests start from the same presets.
        compose.runOnUiThread { vm.deleteUserPreset(added.id) }
        settle()
    }

    @Test
    fun exportWritesThePackAndOffersItThroughTheFileProvider() {
        openEditSheet()
        compose.onNodeWithText(text(R.string.edit_export)).performScrollTo().performClick()
        // The export dialog's text fields keep Compose's test sync from ever going idle under
        // Robolectric, so its confirm button is pressed through the dialog's own window.
        compose.mainClock.autoAdvance = false
        // With auto-advance off, time moves only when the test advances it.
        compose.mainClock.advanceTimeBy(300)
        idleUntil(what = "export dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The Export button is pressed inside the dialog's own window.
        dialogRoot().clickText(text(R.string.action_export))
        compose.mainClock.advanceTimeBy(300)
        // The export is expected in the cache's share folder under a fixed name.
        val file = File(compose.activity.cacheDir, "share/pinger-pack.pinger.json")
        assertTrue(file.readText().contains("pinger-mobile-pack"))
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.galvidex.mobile.fileprovider", stream.authority)
        // Reading through the provider URI must give back the same text as the file on disk.
        assertEquals(file.readText(), compose.activity.contentResolver.openInputStream(stream)!!.bufferedReader().readText())
    }
}
