/*
 * Drives the Presets, Status and Edit sheets of ControllerSheetOverlay with a real
 * PingerViewModel. It checks what ends up in uiState: the active preset, a renamed preset, the
 * transport mode, the host target, the skin, the caption toggles and the current screen. open
 * builds the view model, sets the shared sheet state and composes the overlay, with the Bluetooth,
 * share and import callbacks left as no-ops. Because sheet is Compose state, onDismiss and
 * onOpenStatus recompose the overlay from inside. settle polls uiState in wall-clock time, and
 * each test puts back the values it changed before it ends.
 */
package com.galvidex.mobile.ui.panels

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.galvidex.mobile.ViewModels
import com.galvidex.mobile.dialogRoot
import com.galvidex.mobile.clickText
import com.galvidex.mobile.idleUntil
import com.galvidex.mobile.setText
import org.robolectric.shadows.ShadowDialog
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.AppScreen
import com.galvidex.mobile.PingerViewModel
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.ui.theme.ControllerSkin
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The three controller sheets, wired to a real view model the way AppRoot wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp")
class ControllerSheetsTest {

    /** The manifest declares only MainActivity; the compose rule hosts the sheets in a ComponentActivity. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // addActivityIfNotPresent leaves an entry that is already registered untouched.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @get:Rule
    val viewModels = ViewModels()

    /**
     * Lives outside the composition, so tests can read it after the overlay dismisses itself.
     */
    private val sheet = mutableStateOf(SheetKind.None)

    private fun open(kind: SheetKind): PingerViewModel {
        val vm = viewModels.make()
        sheet.value = kind
        compose.setContent {
            val state by vm.uiState.collectAsState()
            ControllerSheetOverlay(
                sheet = sheet.value,
                state = state,
                onDismiss = { sheet.value = SheetKind.None },
                onSelectPreset = vm::selectPreset,
                onDeletePreset = vm::deleteUserPreset,
                onToggleShowKeyLabels = vm::setShowKeyLabels,
                onToggleShowKeyIcons = vm::setShowKeyIcons,
                onCreatePreset = vm::createPreset,
                onRenamePreset = vm::renamePreset,
                onSelectHost = { vm.setHostTarget(it, null) },
                onSelectSkin = vm::setSkin,
                onRegisterHid = {},
                onDiscoverable = {},
                onDisconnect = {},
                onEditPreset = vm::openPresetEditor,
                onEditLayout = vm::openLayoutEditor,
                onOpenFullKeyboard = vm::openFullKeyboard,
                onOpenStatus = { sheet.value = SheetKind.Status },
                onShare = {},
                onImport = {},
                onSelectTransportMode = vm::setTransportMode,
            )
        }
        // The sheets list the catalog, so nothing is clicked until it has loaded.
        settle(vm) { it.catalog != null }
        return vm
    }

    /** DataStore writes on real IO threads, so this waits in wall-clock time, idling the UI between looks. */
    private fun settle(vm: PingerViewModel, done: (UiState) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done(vm.uiState.value)) {
            // Fails the test with an IllegalStateException once the 10 000 ms deadline has passed.
            check(System.currentTimeMillis() < end) { "state not reached in time" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    @Test
    fun presetsSheetListsBuiltinsAndPickingOneMakesItActive() {
        val vm = open(SheetKind.Presets)
        val before = vm.uiState.value.activePreset!!.id
        compose.onNodeWithText("Photoshop").assertExists()
        // Scrolled to first, since the list may run past the 400 dp high screen.
        compose.onNodeWithText("Krita").performScrollTo().performClick()
        settle(vm) { it.activePreset?.id == "krita-win" }
        // Picking a preset also dismisses the sheet.
        assertEquals(SheetKind.None, sheet.value)
        vm.selectPreset(before)
        settle(vm) { it.activePreset?.id == before }
    }

    @Test
    fun renameDialogRefusesABlankNameAndRenamesWithAValidOne() {
        val vm = open(SheetKind.Presets)
        val before = vm.uiState.value.activePreset!!.id
        val known = vm.uiState.value.catalog!!.presets.map { it.id }.toSet()
        // "New" creates a preset and makes it active; the wait ends when the active id is one not
        // in the catalog before.
        compose.onNodeWithText("New").performClick()
        settle(vm) { it.activePreset!!.id !in known }
        val made = vm.uiState.value.activePreset!!
        val app = ApplicationProvider.getApplicationContext<Application>()
        fun rename(to: String) {
            compose.onNodeWithText(made.name).performScrollTo().performTouchInput { longClick() }
            compose.onNodeWithText(app.getString(R.string.presets_rename)).performClick()
            // The clock is stepped by hand, 300 ms before the dialog is looked up and 300 ms after
            // its button is clicked, and is then given back to auto-advance.
            compose.mainClock.autoAdvance = false
            compose.mainClock.advanceTimeBy(300)
            idleUntil(what = "rename dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            // dialogRoot, setText and clickText act on the latest dialog, entering the name and
            // pressing the rename button.
            dialogRoot().setText(to)
            dialogRoot().clickText(app.getString(R.string.rename))
            compose.mainClock.advanceTimeBy(300)
            compose.mainClock.autoAdvance = true
        }
        rename("   ")
        // A refused name writes nothing, so only idling is awaited before checking that the name
        // is unchanged.
        compose.waitForIdle()
        assertEquals(made.name, vm.uiState.value.catalog!!.presets.single { it.id == made.id }.name)
        rename("Desk")
        settle(vm) { s -> s.catalog!!.presets.single { it.id == made.id }.name == "Desk" }
        // Deletes the made preset and reselects the one active before, then waits for both.
        vm.deleteUserPreset(made.id)
        vm.selectPreset(before)
        settle(vm) { s -> s.catalog!!.presets.none { it.id == made.id } && s.activePreset?.id == before }
    }

    @Test
    fun statusSheetChipsSwitchTransportAndSetTheHost() {
        val vm = open(SheetKind.Status)
        val host = vm.uiState.value.hostTarget
        compose.onNodeWithText("Wi-Fi companion").performClick()
        settle(vm) { it.transportMode == TransportMode.WIFI }
        compose.onNodeWithText("Bluetooth keyboard").performClick()
        settle(vm) { it.transportMode == TransportMode.BLUETOOTH }
        // Picks the other target: MAC goes to WINDOWS, and every other value goes to MAC, so the
        // click always changes the stored target.
        val (pick, label) = if (host == HostTarget.MAC) HostTarget.WINDOWS to "Windows" else HostTarget.MAC to "Mac"
        compose.onNodeWithText(label).performClick()
        settle(vm) { it.hostTarget == pick }
        vm.setHostTarget(host, null)
        settle(vm) { it.hostTarget == host }
    }

    @Test
    fun editSheetStoresSkinAndCaptionsAndItsTilesOpenScreens() {
        val vm = open(SheetKind.Edit)
        val start = vm.uiState.value
        // PAPER goes to CLAY and any other skin goes to PAPER, so the pick always differs from the
        // start.
        val pick = if (start.skin == ControllerSkin.PAPER) ControllerSkin.CLAY else ControllerSkin.PAPER
        // Skin tiles are found by their English title as content description in the unmerged tree.
        compose.onNodeWithContentDescription(pick.titleEn, useUnmergedTree = true).performClick()
        settle(vm) { it.skin == pick }
        compose.onNodeWithText("Key labels", substring = true).performClick()
        compose.onNodeWithText("Key icons", substring = true).performClick()
        // Both toggles must flip from their starting values.
        settle(vm) { it.showKeyLabels != start.showKeyLabels && it.showKeyIcons != start.showKeyIcons }
        compose.onNodeWithText("Full keyboard").performScrollTo().performClick()
        settle(vm) { it.screen == AppScreen.FULL_KEYBOARD }
        // Opening a screen from a tile also closes the sheet.
        assertEquals(SheetKind.None, sheet.value)
        vm.setSkin(start.skin)
        vm.setShowKeyLabels(start.showKeyLabels)
        vm.setShowKeyIcons(start.showKeyIcons)
        // openController returns the app to the controller screen, and the restored settings are
        // then awaited.
        vm.openController()
        settle(vm) { it.skin == start.skin && it.showKeyLabels == start.showKeyLabels && it.showKeyIcons == start.showKeyIcons }
    }
}
