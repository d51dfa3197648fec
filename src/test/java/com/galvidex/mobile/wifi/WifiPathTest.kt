package com.galvidex.mobile.wifi

import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.PingerViewModel
import com.galvidex.mobile.ViewModels
import com.galvidex.mobile.idleUntil
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.preset.TransportModeRepository
import kotlinx.coroutines.flow.first
import com.galvidex.mobile.stubs.CompanionStandIn
import com.galvidex.mobile.transport.TransportConnectionState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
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
        idleUntil(what = "first ui state") { vm.uiState.value.activePreset != null }
        vm.setTransportMode(TransportMode.WIFI)
        vm.setConsoleHostIp("127.0.0.1")
        vm.setConsoleHostPort(host.port)
        idleUntil(what = "stored address") { vm.uiState.value.consoleHostPort == host.port && vm.uiState.value.transportMode == TransportMode.WIFI }
        vm.registerHid()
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
        val binding = preset.bindings.first {
            it.macroId == null && it.longPressAction == null && it.pressMode == PressMode.AUTO &&
                it.action?.injectText == null && !it.controlId.isHoldModifier() && !it.controlId.isRotary() && it.action?.keys?.isNotEmpty() == true
        }
        assertEquals(TransportMode.WIFI, TransportModeRepository(ApplicationProvider.getApplicationContext()).modeFlow.first())
        vm.buttonDown(binding.controlId)
        vm.buttonUp(binding.controlId)
        val frame = host.awaitFrame({ it["type"]?.jsonPrimitive?.content == "key_combo" }, 5_000)!!
        assertEquals(binding.action!!.keys, frame["keys"]!!.jsonArray.map { it.jsonPrimitive.int })
        assertEquals(binding.action!!.modifiers.map { it.name }, (frame["modifiers"] as JsonArray).map { it.jsonPrimitive.content })

        assertTrue(vm.wifiTransport.injectText("Hi there", submitAfter = false))
    }

    @Test
    fun hostPullsTheActivePresetAndPushesANewOne() {
        assertTrue(host.awaitSyncSocket(5_000))
        val active = vm.uiState.value.activePreset!!.name
        val pull = host.awaitReply(host.requestPack(full = false), 5_000)
        assertEquals("pack", pull!!["type"]!!.jsonPrimitive.content)
        assertEquals(active, pull["pack"]!!.jsonObject["preset"]!!.jsonObject["name"]!!.jsonPrimitive.content)

        val pushed = BuiltinPresets.generalWindows().copy(id = "from-pc", name = "From the PC")
        val pack = Json.encodeToString(com.galvidex.mobile.preset.PingerSharePack.serializer(), com.galvidex.mobile.preset.PingerSharePack(preset = pushed))
        val ack = host.awaitReply(host.applyPack(pack), 5_000)
        assertEquals("true", ack!!["ok"]!!.jsonPrimitive.content)
        idleUntil(what = "pushed preset") { vm.uiState.value.catalog?.presets?.any { it.name == "From the PC" } == true }
        val added = vm.uiState.value.catalog!!.presets.first { it.name == "From the PC" }
        vm.deleteUserPreset(added.id)
    }

    @Test
    fun anAddressThatIsNoIpIsRefused() = runBlocking {
        vm.setConsoleHostIp("http://pc")
        vm.wifiTransport.connect()
        assertEquals(TransportConnectionState.ERROR, vm.wifiTransport.status.value.state)
        assertTrue(vm.wifiTransport.status.value.message.contains("IP"))
    }
}
