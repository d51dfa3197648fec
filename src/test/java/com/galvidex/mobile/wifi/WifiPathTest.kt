package com.galvidex.mobile.wifi

import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.PingerViewModel
import com.galvidex.mobile.hid.HidTransport
import com.galvidex.mobile.ViewModels
import com.galvidex.mobile.idleUntil
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.MacroDef
import com.galvidex.mobile.preset.MacroStep
import com.galvidex.mobile.preset.ModifierKey
import com.galvidex.mobile.preset.PingerSharePack
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.TransportModeRepository
import com.galvidex.mobile.preset.btn
import kotlinx.coroutines.flow.first
import com.galvidex.mobile.stubs.CompanionStandIn
import com.galvidex.mobile.stubs.HidHostStandIn
import com.galvidex.mobile.transport.TransportConnectionState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Wi-Fi path against the PC companion stand-in, joined as the app joins it: through the view model. */
@RunWith(RobolectricTestRunner::class)
class WifiPathTest {
    @get:Rule
    val viewModels = ViewModels()
    private lateinit var host: CompanionStandIn
    private lateinit var vm: PingerViewModel

    @Before
    fun connectOverWifi() {
        host = CompanionStandIn(0, out = {}).also { it.start() }
        vm = viewModels.make()
        // Settings are changed only once the first preset is loaded.
        idleUntil(what = "first ui state") { vm.uiState.value.activePreset != null }
        vm.setTransportMode(TransportMode.WIFI)
        vm.setConsoleHostIp("127.0.0.1")
        vm.setConsoleHostPort(host.port)
        idleUntil(what = "stored address") { vm.uiState.value.consoleHostPort == host.port && vm.uiState.value.transportMode == TransportMode.WIFI }
        vm.registerHid()
        // CONNECTED here covers the key channel; the sync socket is awaited separately by the
        // tests that need it.
        idleUntil(what = "key channel") { vm.uiState.value.transport.state == TransportConnectionState.CONNECTED }
    }

    @After
    fun backToBluetooth() {
        vm.setTransportMode(TransportMode.BLUETOOTH)
        vm.setConsoleHostIp("")
        idleUntil(what = "mode restored") { vm.uiState.value.transportMode == TransportMode.BLUETOOTH && vm.uiState.value.consoleHostIp.isEmpty() }
        host.stop()
    }

    @Test
    fun padPressSendsTheBindingAsKeyComboAndTextIsAcknowledged() = runBlocking {
        val preset = vm.uiState.value.activePreset!!
        // Picks a binding whose tap should give one plain key_combo: no macro, no long press, AUTO
        // mode, no injected text, not a hold modifier or rotary control, and at least one key.
        val binding = preset.bindings.first {
            it.macroId == null && it.longPressAction == null && it.pressMode == PressMode.AUTO &&
                it.action?.injectText == null && !it.controlId.isHoldModifier() && !it.controlId.isRotary() && it.action?.keys?.isNotEmpty() == true
        }
        // A fresh repository reads WIFI, so the mode is stored and not only held in the view
        // model.
        assertEquals(TransportMode.WIFI, TransportModeRepository(ApplicationProvider.getApplicationContext()).modeFlow.first())
        vm.buttonDown(binding.controlId)
        vm.buttonUp(binding.controlId)
        val frame = host.awaitFrame({ it["type"]?.jsonPrimitive?.content == "key_combo" }, 5_000)!!
        assertEquals(binding.action!!.keys, frame["keys"]!!.jsonArray.map { it.jsonPrimitive.int })
        // Modifiers travel as enum names, in the binding's order.
        assertEquals(binding.action!!.modifiers.map { it.name }, (frame["modifiers"] as JsonArray).map { it.jsonPrimitive.content })

        // Plain text without submit is expected to make injectText return true.
        assertTrue(vm.wifiTransport.injectText("Hi there", submitAfter = false))
    }

    @Test
    fun hostPullsTheActivePresetAndPushesANewOne() {
        assertTrue(host.awaitSyncSocket(5_000))
        val active = vm.uiState.value.activePreset!!.name
        // Asks for the pack without full=true and waits up to 5 s for the reply to that request.
        val pull = host.awaitReply(host.requestPack(full = false), 5_000)
        assertEquals("pack", pull!!["type"]!!.jsonPrimitive.content)
        assertEquals(active, pull["pack"]!!.jsonObject["preset"]!!.jsonObject["name"]!!.jsonPrimitive.content)

        // A new id and name keep the pushed copy apart from the builtin it is copied from.
        val pushed = BuiltinPresets.generalWindows().copy(id = "from-pc", name = "From the PC")
        val pack = Json.encodeToString(com.galvidex.mobile.preset.PingerSharePack.serializer(), com.galvidex.mobile.preset.PingerSharePack(preset = pushed))
        val ack = host.awaitReply(host.applyPack(pack), 5_000)
        // The companion's apply request is expected to be answered with ok true.
        assertEquals("true", ack!!["ok"]!!.jsonPrimitive.content)
        idleUntil(what = "pushed preset") { vm.uiState.value.catalog?.presets?.any { it.name == "From the PC" } == true }
        // The pushed preset is found by name and deleted again at the end.
        val added = vm.uiState.value.catalog!!.presets.first { it.name == "From the PC" }
        vm.deleteUserPreset(added.id)
    }

    /**
     * C2 is Ctrl+S, Ctrl+Shift+S on a long press (pushed by the host): a tap sends the first, a hold the second until release.
     * SIDE, a hold modifier with the same long press, sends Ctrl+Shift+S as a combo once held that long, not its Esc.
     */
    @Test
    fun longPressSendsItsOwnActionAndReleasesItOverWifiAndBluetooth() {
        assertTrue(host.awaitSyncSocket(5_000))
        // Both actions press key 22 and differ only in modifiers, so the modifiers show which
        // action was sent.
        val save = KeyAction(listOf(ModifierKey.CTRL), listOf(22), "Save")
        val saveAs = KeyAction(listOf(ModifierKey.CTRL, ModifierKey.SHIFT), listOf(22), "Save as")
        val preset = BuiltinPresets.generalWindows().copy(id = "long-press", name = "Long press",
            bindings = listOf(btn(ControlId.C2, save, longPressAction = saveAs, longPressMs = 300),
                btn(ControlId.SIDE, KeyAction(emptyList(), listOf(41), "Esc"), longPressAction = saveAs, longPressMs = 300)))
        host.awaitReply(host.applyPack(Json.encodeToString(PingerSharePack.serializer(), PingerSharePack(preset = preset))), 5_000)
        // The pushed preset is expected to become the active one.
        idleUntil(what = "pushed preset, active") { vm.uiState.value.activePreset?.name == "Long press" }
        // Flattens a frame into its modifier names followed by its keys as text, e.g. ["CTRL",
        // "SHIFT", "22"].
        fun JsonObject.combo() = this["modifiers"]!!.jsonArray.map { it.jsonPrimitive.content } + this["keys"]!!.jsonArray.map { it.toString() }
        // Latest frame of a type, unlike awaitFrame and the earliest-first searches above.
        fun frame(type: String) = host.keyFrames.lastOrNull { it["type"]!!.jsonPrimitive.content == type }

        // Down and up with nothing between them stay under 300 ms, so this counts as a tap.
        vm.buttonDown(ControlId.C2)
        vm.buttonUp(ControlId.C2)
        assertEquals(listOf("CTRL", "22"), host.awaitFrame({ it["type"]!!.jsonPrimitive.content == "key_combo" }, 5_000)!!.combo())
        vm.buttonDown(ControlId.C2)
        // Held past 300 ms, the long-press action goes out as key_down rather than as a combo.
        idleUntil(what = "long press held") { frame("key_down") != null }
        assertEquals(listOf("CTRL", "SHIFT", "22"), frame("key_down")!!.combo())
        vm.buttonUp(ControlId.C2)
        idleUntil(what = "long press released") { frame("key_up") != null }
        assertEquals(listOf("CTRL", "SHIFT", "22"), frame("key_up")!!.combo())
        vm.buttonDown(ControlId.SIDE)
        // Waits until the latest key_combo is no longer the tap's CTRL+22 from before.
        idleUntil(what = "hold modifier's long press") { frame("key_combo")!!.combo() != listOf("CTRL", "22") }
        assertEquals(listOf("CTRL", "SHIFT", "22"), frame("key_combo")!!.combo())
        vm.buttonUp(ControlId.SIDE)

        val bluetooth = HidHostStandIn.install(ApplicationProvider.getApplicationContext())
        vm.setTransportMode(TransportMode.BLUETOOTH)
        idleUntil(what = "Bluetooth mode") { vm.uiState.value.transportMode == TransportMode.BLUETOOTH }
        vm.registerHid()
        idleUntil(what = "registered") { vm.uiState.value.transport.state == TransportConnectionState.READY_TO_PAIR }
        bluetooth.hostConnects("00:11:22:33:44:55")
        idleUntil(what = "host connected") { vm.uiState.value.transport.state == TransportConnectionState.CONNECTED }
        // Reports from the connection are dropped so the list starts with these presses.
        bluetooth.reports.clear()
        // Keyboard reports only, each byte read unsigned as 0 to 255.
        fun keyboard() = bluetooth.reports.filter { it.id == HidTransport.KEYBOARD_ID }.map { r -> r.data.map { it.toInt() and 0xFF } }
        vm.buttonDown(ControlId.C2)
        vm.buttonUp(ControlId.C2)
        vm.buttonDown(ControlId.C2)
        // Five reports mean the long-press report has arrived while C2 is still down.
        idleUntil(what = "long press held") { keyboard().size == 5 }
        vm.buttonUp(ControlId.C2)
        val (save1, empty) = listOf(listOf(1, 0, 22, 0, 0, 0, 0, 0), List(8) { 0 })
        // The tap gives the Save report and an all-zero report. The hold gives them again, then
        // the long-press report, whose first byte differs, and the release gives one more all-zero
        // report.
        assertEquals(listOf(save1, empty, save1, empty, listOf(3, 0, 22, 0, 0, 0, 0, 0), empty), keyboard())
        vm.deleteUserPreset(vm.uiState.value.activePreset!!.id)
    }

    /** C3 held (HOLD mode) while C1's macro runs still gets its key-up when released. */
    @Test
    fun aHeldKeyReleasedWhileAMacroRunsIsLetUp() {
        assertTrue(host.awaitSyncSocket(5_000))
        // Each step waits 500 ms, so the two-step macro is still running when C3 is let go.
        val step = MacroStep(KeyAction(emptyList(), listOf(4), "A"), delayMs = 500)
        val preset = BuiltinPresets.generalWindows().copy(id = "macro-hold", name = "Macro and hold",
            bindings = listOf(btn(ControlId.C3, KeyAction(emptyList(), listOf(44), "Space"), PressMode.HOLD), ControlBinding(ControlId.C1, macroId = "m")),
            macros = listOf(MacroDef("m", "Two steps", pressSteps = listOf(step, step))))
        host.awaitReply(host.applyPack(Json.encodeToString(PingerSharePack.serializer(), PingerSharePack(preset = preset))), 5_000)
        idleUntil(what = "pushed preset, active") { vm.uiState.value.activePreset?.name == "Macro and hold" }
        // A control of null matches frames with no "control" field, such as those the macro sends.
        fun sent(type: String, control: String?) =
            host.keyFrames.any { it["type"]!!.jsonPrimitive.content == type && it["control"]?.jsonPrimitive?.content == control }

        vm.buttonDown(ControlId.C3)
        vm.buttonDown(ControlId.C1)
        vm.buttonUp(ControlId.C1)
        // The macro's first combo shows that it is running before C3 is released.
        idleUntil(what = "macro running") { sent("key_combo", null) }
        vm.buttonUp(ControlId.C3)
        idleUntil(what = "key-up of the held key") { sent("key_up", "C3") }
        vm.deleteUserPreset(vm.uiState.value.activePreset!!.id)
    }

    /** The companion closing its sockets normally shows at once as DISCONNECTED on both channels. */
    @Test
    fun theCompanionClosingIsSeenAtOnce() {
        assertTrue(host.awaitSyncSocket(5_000))
        host.stop()
        idleUntil(3_000, "both channels closed") {
            vm.uiState.value.settingsSync.state == SettingsSyncState.DISCONNECTED && vm.uiState.value.transport.state == TransportConnectionState.DISCONNECTED
        }
    }

    @Test
    fun anAddressThatIsNoIpIsRefused() = runBlocking {
        // A URL is stored as the IP, so connect is expected to end in ERROR with a message
        // mentioning IP.
        vm.setConsoleHostIp("http://pc")
        vm.wifiTransport.connect()
        assertEquals(TransportConnectionState.ERROR, vm.wifiTransport.status.value.state)
        assertTrue(vm.wifiTransport.status.value.message.contains("IP"))
    }
}
