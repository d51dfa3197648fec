package com.galvidex.mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.LayoutRepository
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.MacroStep
import com.galvidex.mobile.preset.ModifierKey
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.stubs.HidHostStandIn
import com.galvidex.mobile.transport.TransportConnectionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's jobs, with the Bluetooth HID host stand-in paired. */
@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    @get:Rule
    val viewModels = ViewModels()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var host: HidHostStandIn
    private lateinit var vm: PingerViewModel
    private var userPresetId: String? = null

    @Before
    fun pairOverBluetooth() {
        // The host is installed first so that the view model made next finds it.
        host = HidHostStandIn.install(context)
        vm = viewModels.make()
        idleUntil(what = "first ui state") { vm.uiState.value.activePreset != null }
        // Bluetooth must be the default transport, because the pairing below uses it.
        assertEquals(TransportMode.BLUETOOTH, vm.uiState.value.transportMode)
        vm.registerHid()
        idleUntil(what = "registered") { vm.uiState.value.transport.state == TransportConnectionState.READY_TO_PAIR }
        host.hostConnects("00:11:22:33:44:55")
        idleUntil(what = "host connected") { vm.uiState.value.transport.state == TransportConnectionState.CONNECTED }
        // The report list is emptied, so each test sees only the reports it causes.
        host.reports.clear()
    }

    @After
    fun dropUserPreset() {
        // Runs only when a test created a user preset. It waits until that preset is no longer
        // active.
        userPresetId?.let { vm.deleteUserPreset(it); idleUntil { vm.uiState.value.activePreset?.id != it } }
    }

    /**
     * Only keyboard reports are kept. Bytes are widened as unsigned, so a value like 0x80 stays
     * 128 instead of turning negative.
     */
    private fun keyboardReports() = host.reports.filter { it.id == HidTransport.KEYBOARD_ID }.map { r -> r.data.map { it.toInt() and 0xFF } }

    private fun userPreset(): String {
        vm.createPreset()
        // New presets get ids starting with "user-". Waiting on that prefix shows that the created
        // preset has become active.
        idleUntil(what = "new preset active") { vm.uiState.value.activePreset?.id?.startsWith("user-") == true }
        return vm.uiState.value.activePreset!!.id.also { userPresetId = it }
    }

    @Test
    fun padButtonReachesTheHostAndAnUpdatedBindingIsStored() = runBlocking<Unit> {
        userPreset()
        val ctrlS = KeyAction(listOf(ModifierKey.CTRL), listOf(22), "Save")
        vm.updateBinding(ControlId.C1, ctrlS, null)
        idleUntil(what = "binding stored") { vm.uiState.value.activePreset?.bindings?.any { it.controlId == ControlId.C1 } == true }
        // The binding is read back through a fresh repository, so it must have been persisted.
        val stored = PresetRepository(context).catalogFlow.first().let { c -> c.presets.first { it.id == c.activePresetId } }
        assertEquals(ctrlS, stored.bindings.single { it.controlId == ControlId.C1 }.action)

        vm.buttonDown(ControlId.C1)
        vm.buttonUp(ControlId.C1)
        idleUntil(what = "reports") { keyboardReports().size >= 2 }
        // On press, the first byte 0x01 is left Ctrl and usage 22 is S in the first key slot.
        assertEquals(listOf(0x01, 0, 22, 0, 0, 0, 0, 0), keyboardReports().first())
        // On release, every byte returns to zero.
        assertEquals(List(8) { 0 }, keyboardReports().last())
    }

    @Test
    fun macroSendsItsStepsInOrder() {
        userPreset()
        // Usages 4, 5 and 6 are a, b and c, with no delay between the steps.
        val steps = listOf(KeyAction(keys = listOf(4), label = "a"), KeyAction(keys = listOf(5), label = "b"), KeyAction(keys = listOf(6), label = "c"))
        vm.upsertMacro(MacroDef("m-abc", "abc", pressSteps = steps.map { MacroStep(it, delayMs = 0) }))
        idleUntil(what = "macro stored") { vm.uiState.value.activePreset?.macros?.any { it.id == "m-abc" } == true }
        vm.assignMacro(ControlId.C2, "m-abc")
        idleUntil(what = "macro bound") { vm.uiState.value.activePreset?.bindings?.any { it.macroId == "m-abc" } == true }

        vm.buttonDown(ControlId.C2)
        // Counts reports whose first key slot is set. The wait ends once all three steps have been
        // sent while the button is held.
        idleUntil(what = "three keys") { keyboardReports().count { it[2] != 0 } >= 3 }
        vm.buttonUp(ControlId.C2)
        // Zero entries are dropped, so only the order of the three keys is compared.
        assertEquals(listOf(4, 5, 6), keyboardReports().map { it[2] }.filter { it != 0 })
    }

    @Test
    fun ps5SticksHoldTheirKeysWhilePushedOut() {
        val pad = BuiltinPresets.dualSenseGamepad().id
        vm.selectPreset(pad)
        idleUntil(what = "PS5 preset") { vm.uiState.value.activePreset?.id == pad }
        // Left stick = W (usage 26), right stick = I (usage 12): one press out past half the travel, one release.
        for ((stick, usage) in listOf(ControlId.KNOB to 26, ControlId.E1 to 12)) {
            // Cleared for each stick, so each pass must produce exactly one press and one release.
            host.reports.clear()
            vm.stickMove(stick, 0f, -0.3f)
            // The first move stays inside half the travel and sends nothing; this one crosses it
            // and presses the key.
            vm.stickMove(stick, 0.2f, -0.8f)
            vm.stickMove(stick, 0f, -1f)
            // Full travel sends no second press, and the return to centre releases the key.
            vm.stickMove(stick, 0f, 0f)
            assertEquals(listOf(listOf(0, 0, usage, 0, 0, 0, 0, 0), List(8) { 0 }), keyboardReports())
        }
    }

    @Test
    fun clearRightAfterAHostPickUnregisters() {
        var discoverable = false
        // The callback marks the moment the pairing window is asked for. Disconnect then follows
        // at once.
        vm.setHostTarget(HostTarget.WINDOWS) { discoverable = true }
        idleUntil(what = "pairing window") { discoverable && vm.uiState.value.transport.state == TransportConnectionState.READY_TO_PAIR }
        vm.disconnect()
        idleUntil(what = "cleared") { vm.uiState.value.transport.state == TransportConnectionState.DISCONNECTED }
        assertFalse(host.isRegistered)
    }

    @Test
    fun committedLayoutEditIsStoredAndADiscardedOneIsNot() {
        val skinId = vm.uiState.value.skin.name
        fun storedTop() = runBlocking { LayoutRepository(context).load(skinId)?.slots?.first { it.controlId == ControlId.TOP }?.l }
        val before = storedTop()

        vm.openLayoutEditor()
        idleUntil(what = "editor") { vm.uiState.value.screen == AppScreen.LAYOUT_EDITOR }
        vm.moveLayoutSlot(ControlId.TOP, 2f, 3f)
        // A discarded edit must leave the stored value as it was.
        vm.discardLayoutEdit()
        idleUntil(what = "back") { vm.uiState.value.screen == AppScreen.CONTROLLER }
        assertEquals(before, storedTop())

        vm.openLayoutEditor()
        idleUntil(what = "editor") { vm.uiState.value.screen == AppScreen.LAYOUT_EDITOR }
        vm.moveLayoutSlot(ControlId.TOP, 2f, 3f)
        vm.commitLayoutEdit()
        // Reopened only once the save is through: commitLayoutEdit ignores a call while one runs.
        idleUntil(what = "saved") { storedTop() == 2f && !vm.layoutSaveInProgress }
        // Shows that the move to 2 really changed the stored value.
        assertNotEquals(before, 2f)
        // Moves TOP back and commits, but only when a value was stored before the test.
        before?.let { old -> vm.openLayoutEditor(); idleUntil { vm.uiState.value.screen == AppScreen.LAYOUT_EDITOR }; vm.moveLayoutSlot(ControlId.TOP, old, 3f); vm.commitLayoutEdit(); idleUntil { storedTop() == old } }
    }

    @Test
    fun blankPresetNameIsRefused() {
        val id = userPreset()
        val name = vm.uiState.value.activePreset!!.name
        vm.renamePreset(id, "  ")
        // Waits for a toast other than the one announcing the new preset. That toast must be the
        // rename failure, and the name must stay the same.
        idleUntil(what = "toast") { vm.uiState.value.toast.isNotBlank() && vm.uiState.value.toast != context.getString(R.string.toast_preset_created, name) }
        assertEquals(context.getString(R.string.toast_preset_rename_fail), vm.uiState.value.toast)
        assertEquals(name, vm.uiState.value.activePreset!!.name)
    }
}
