package com.galvidex.mobile.hid

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.preset.BuiltinPresets
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.stubs.HidHostStandIn
import com.galvidex.mobile.transport.TransportConnectionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HidTransportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val preset = BuiltinPresets.photoshopWindows()
    private lateinit var host: HidHostStandIn
    private lateinit var transport: HidTransport

    @Before
    fun setUp() {
        host = HidHostStandIn.install(context)
        // The preset and the host target are passed as lambdas; here they always return the same
        // built-in preset and HostTarget.WINDOWS.
        transport = HidTransport(context, PresetRepository(context), { preset }, { HostTarget.WINDOWS })
    }

    private fun connectHost() = runBlocking {
        transport.connect()
        // The callback thread marks the registration before it posts the status, so connect() may return first.
        withTimeout(5_000) { transport.status.first { it.state == TransportConnectionState.READY_TO_PAIR } }
        assertTrue(host.hostConnects("00:11:22:33:44:55"))
        withTimeout(5_000) { transport.status.first { it.state == TransportConnectionState.CONNECTED } }
        assertTrue(transport.hasLiveHidSession())
    }

    /** The reports of [id] sent so far, as unsigned byte lists. */
    private fun sent(id: Int): List<List<Int>> =
        host.reports.filter { it.id == id }.map { r -> r.data.map { it.toInt() and 0xFF } }

    /**
     * Builds the 8-byte keyboard report the tests expect: modifier bits, a zero byte, then up to
     * six key usages padded with zeros, so keyboard(3, 29) is [3, 0, 29, 0, 0, 0, 0, 0].
     */
    private fun keyboard(modifiers: Int, vararg keys: Int) =
        listOf(modifiers, 0) + keys.toList() + List(6 - keys.size) { 0 }

    @Test
    fun boundKeyPressSendsItsModifiersAndUsageThenTheEmptyReport() {
        connectHost()
        // N1 is Ctrl+Shift+Z (usage 29) in the Photoshop preset.
        transport.sendButton(ControlId.N1, true)
        transport.sendButton(ControlId.N1, false)
        // 0x01 or 0x02 gives 3, the left Ctrl and left Shift bits of a standard HID keyboard
        // report; the release is the all-zero report.
        assertEquals(listOf(keyboard(0x01 or 0x02, 29), keyboard(0)), sent(HidTransport.KEYBOARD_ID))
    }

    @Test
    fun mouseMoveAndWheelSendMouseReports() {
        connectHost()
        transport.sendMouseMove(12, -7)
        transport.sendMouseWheel(-1)
        // Mouse reports read as buttons, x, y, wheel; a y of -7 arrives as the unsigned byte 249
        // and a wheel step of -1 as 255.
        assertEquals(listOf(listOf(0, 12, 256 - 7, 0), listOf(0, 0, 0, 255)), sent(HidTransport.MOUSE_ID))
    }

    @Test
    fun injectTextTypesEachCharacterAsPressAndRelease() = runBlocking {
        connectHost()
        assertTrue(transport.injectText("Hi 1"))
        // Each character produces a press report followed by a release report, so even indices are
        // presses and odd ones releases.
        val presses = sent(HidTransport.KEYBOARD_ID).filterIndexed { i, _ -> i % 2 == 0 }
        val releases = sent(HidTransport.KEYBOARD_ID).filterIndexed { i, _ -> i % 2 == 1 }
        // H with Shift, i, space, 1
        assertEquals(listOf(keyboard(0x02, 0x0B), keyboard(0, 0x0C), keyboard(0, 0x2C), keyboard(0, 0x1E)), presses)
        // Every release is the empty report, four in all for the four characters.
        assertEquals(List(4) { keyboard(0) }, releases)
    }

    @Test
    fun bluetoothOffLeavesAnErrorWithoutRegistering() = runBlocking {
        // Robolectric's shadow turns the adapter off, so connect() has to fail before it registers
        // with the host.
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        transport.connect()
        val status = transport.status.value
        assertEquals(TransportConnectionState.ERROR, status.state)
        assertTrue(status.message.contains("蓝牙未开启"))
        assertNull(status.diagCode)
        assertFalse(host.isRegistered)
    }
}
