package com.galvidex.mobile.ui

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.PingerViewModel
import com.galvidex.mobile.ViewModels
import com.galvidex.mobile.idleUntil
import com.galvidex.mobile.preset.TransportMode
import com.galvidex.mobile.stubs.CompanionStandIn
import com.galvidex.mobile.transport.TransportConnectionState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The input screens, composed as AppRoot composes them, sending to the PC companion stand-in over Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class ScreensOverWifiTest {
    val compose = createComposeRule()
    @get:Rule
    val rules = withComponentActivity(compose)
    @get:Rule
    val viewModels = ViewModels()
    /**
     * Both are set in connectOverWifi before each test; backToBluetooth uses both.
     */
    private lateinit var host: CompanionStandIn
    private lateinit var vm: PingerViewModel

    /**
     * Returns the oldest received frame whose "type" equals type and that passes match. waitUntil
     * throws after 5 000 ms if no such frame appears, so the callers' !! only runs on a found
     * frame.
     */
    private fun frame(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject? {
        var found: JsonObject? = null
        compose.waitUntil(5_000) {
            // Each look runs the paused Robolectric main looper 20 ms ahead, so main-thread work
            // posted by the view model can run between looks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            // firstOrNull means a repeated type yields its earliest frame; in the trackpad test
            // that is the button press rather than the release.
            found = host.keyFrames.firstOrNull { it["type"]?.jsonPrimitive?.content == type && match(it) }
            found != null
        }
        return found
    }

    /**
     * Throws if the frame has no "keys" array.
     */
    private fun JsonObject.keys() = this["keys"]!!.jsonArray.map { it.jsonPrimitive.int }

    @Before
    fun connectOverWifi() {
        host = CompanionStandIn(0, out = {}).also { it.start() }
        vm = viewModels.make()
        // Settings are changed only after the view model has produced a state with an active
        // preset.
        idleUntil(what = "first ui state") { vm.uiState.value.activePreset != null }
        vm.setTransportMode(TransportMode.WIFI)
        vm.setConsoleHostIp("127.0.0.1")
        vm.setConsoleHostPort(host.port)
        // The mode and the port must both be stored before registerHid, since that call opens the
        // key channel to the stored address.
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
    fun fullKeyboardSendsKeyDownAndUpForATappedKey() {
        compose.setContent {
            val state by vm.uiState.collectAsState()
            FullKeyboardScreen(state, vm::openController, { vm.fullKeyDown(it) }, { vm.fullKeyUp(it) }, { vm.releaseAllKeys() })
        }
        // One tap is expected to give two separate frames, key_down then key_up, with the same
        // single key code, 20 for the key labelled Q.
        compose.onNodeWithText("Q").performClick()
        assertEquals(listOf(20), frame("key_down")!!.keys())
        assertEquals(listOf(20), frame("key_up")!!.keys())
    }

    @Test
    fun numpadSendsItsDigit() {
        compose.setContent {
            val state by vm.uiState.collectAsState()
            CalcNumpadScreen(state, vm::openController, { vm.fullKeyDown(it) }, { vm.fullKeyUp(it) }, { vm.releaseAllKeys() })
        }
        compose.onNodeWithText("7").performClick()
        // The numpad digit goes through the same fullKeyDown path; only its key_down frame is
        // checked.
        assertEquals(listOf(95), frame("key_down")!!.keys())
    }

    @Test
    fun trackpadTurnsADragIntoMovesAndATapIntoAClick() {
        compose.setContent {
            val state by vm.uiState.collectAsState()
            val prefs by vm.trackpadPrefs.collectAsState()
            TrackpadScreen(
                state = state,
                prefs = prefs,
                onBack = vm::openController,
                onMove = { dx, dy -> vm.mouseMove(dx, dy) },
                onButton = { b, down -> vm.mouseButton(b, down) },
                onScroll = { vm.mouseWheel(it) },
                mouseChannelLabel = vm.mouseChannelLabel(),
            )
        }
        // Four right moves of 20 px from the centre; only the sign of dx is checked, not how the
        // screen scales the drag.
        compose.onRoot().performTouchInput {
            down(center)
            repeat(4) { moveBy(Offset(20f, 0f)) }
            up()
        }
        assertTrue(frame("mouse_move")!!["dx"]!!.jsonPrimitive.int > 0)
        compose.onRoot().performTouchInput { click(center) }
        // The earliest mouse_button frame is the press; the release is then looked up by its down
        // field being "false".
        val click = frame("mouse_button")!!
        assertEquals(1, click["button"]!!.jsonPrimitive.int)
        assertNotNull(frame("mouse_button") { it["down"]!!.jsonPrimitive.content == "false" })
    }

    @Test
    fun portraitPadSendsTypedText() {
        compose.setContent {
            val state by vm.uiState.collectAsState()
            val prefs by vm.trackpadPrefs.collectAsState()
            PortraitImeTrackpadScreen(
                state = state,
                prefs = prefs,
                onBack = vm::openController,
                onMove = { dx, dy -> vm.mouseMove(dx, dy) },
                onButton = { b, down -> vm.mouseButton(b, down) },
                onScroll = { vm.mouseWheel(it) },
                mouseChannelLabel = vm.mouseChannelLabel(),
                onInjectImeDelta = { vm.injectTextDelta(it) },
                onPortraitHostKey = { vm.portraitHostKey(it) },
            )
        }
        // A typed space is a text of its own and reaches the PC as it is.
        listOf("Hi", " ", "teh").forEach { compose.onNode(hasSetTextAction()).performTextInput(it) }
        // The field now holds "Hi teh", sent as three separate texts.
        assertNotNull(frame("inject_text") { it["text"]!!.jsonPrimitive.content == "teh" })
        // An autocorrected word is backspaced on the PC from where it changed and typed anew.
        compose.onNode(hasSetTextAction()).performTextReplacement("Hi the")
        // "Hi teh" and "Hi the" first differ at index 4, so the two characters "eh" are removed
        // and "he" is sent as new text.
        assertNotNull(frame("inject_text") { it["text"]!!.jsonPrimitive.content == "he" })
        val texts = host.keyFrames.filter { it["type"]?.jsonPrimitive?.content == "inject_text" }
        // The replacement must not resend the unchanged prefix "Hi t", so exactly four texts
        // arrive, in this order.
        assertEquals(listOf("Hi", " ", "teh", "he"), texts.map { it["text"]!!.jsonPrimitive.content })
        // Two key_combo frames with key 0x2A alone, one for each of the two characters removed
        // after index 4.
        assertEquals(2, host.keyFrames.count { it["type"]?.jsonPrimitive?.content == "key_combo" && it.keys() == listOf(0x2A) })
    }
}
