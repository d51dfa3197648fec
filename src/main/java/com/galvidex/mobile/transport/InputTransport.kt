package com.galvidex.mobile.transport

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KeyAction
import kotlinx.coroutines.flow.StateFlow

/**
 * Abstraction over how the phone delivers controller input to a host.
 */
interface InputTransport {
    /**
     * A StateFlow always holds a value, so a new collector gets the current status right away.
     */
    val status: StateFlow<TransportStatus>

    /** Ask to become discoverable so a new host can bond to us. */
    suspend fun makeDiscoverable(durationSeconds: Int = 60): Boolean

    /** Begin arming shared switch-host pairing. Capable transports override this. */
    suspend fun beginSwitchHostPairing(pairingWindowSeconds: Int = 120): Boolean = false

    /** Connect (or re-connect) using the transport's remembered target. */
    suspend fun connect()

    /** Optionally connect to a specific host-local transport identity. */
    fun connectToHost(address: String): Boolean = false

    fun disconnect()

    /** Press (when [down] is true) or release a momentary control. */
    fun sendButton(id: ControlId, down: Boolean, heldModifier: ControlId? = null)

    /** Emit a detent step for a rotary control. */
    fun sendKnobDelta(id: ControlId, delta: Int, heldModifier: ControlId? = null)

    /**
     * The mouse calls are no-ops by default, so transports without pointer support ignore them
     * silently.
     */
    fun sendMouseMove(dx: Int, dy: Int) {}
    fun sendMouseButton(button: Int, down: Boolean) {}
    fun sendMouseWheel(delta: Int) {}

    /** Inject text into the host, optionally submitting it afterwards. */
    suspend fun injectText(text: String, submitAfter: Boolean = false): Boolean = false

    /** Send a bridged keyboard shortcut. */
    fun sendKeyCombo(action: KeyAction)

    /** Send one raw key press or release; by default only presses are forwarded as a combo. */
    fun sendRawKey(action: KeyAction, down: Boolean) {
        // Releases are dropped here, so unless a transport overrides this, it never sees key-up
        // and each combo is sent whole on press.
        if (down) sendKeyCombo(action)
    }

    /** Send bridged stick axes. */
    fun sendStick(id: ControlId, x: Float, y: Float) {}

    /** Recover the keyboard channel. */
    fun resyncKeyboardChannel() {}

    /** Refresh the cached list of bonded hosts exposed through [TransportStatus.bondedHosts]. No-op by default. */
    fun refreshBondedHosts() {}

    /** Forget a bonded host by address. Returns false by default. */
    fun forgetHost(address: String): Boolean = false

    /** Release all keys / buttons. */
    fun releaseAll()
}
