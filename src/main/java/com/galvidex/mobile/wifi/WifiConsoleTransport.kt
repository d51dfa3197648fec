/*
 * Sends gamepad-style button, knob, raw key, mouse and text-injection events to a desktop host as
 * JSON text frames over an OkHttp WebSocket. connect checks the host and port, opens the socket,
 * and its listener drives the status flow through the connecting, connected, error and
 * disconnected states. Every outgoing frame passes through sendJson, which drops it unless a
 * socket exists and the status reads CONNECTED. Text injection is the only request/response
 * exchange: each call takes an id from reqId, parks a deferred in pending, and onMessage completes
 * it by matching the reply's id. heldButtons remembers what each pressed control sent, so its
 * release mirrors the press; disconnect, failure and close fail pending requests and clear that
 * held state.
 */
package com.galvidex.mobile.wifi

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.DEFAULT_WIFI_PORT
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.KeyAction
import com.galvidex.mobile.preset.KeyActionAdapter
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PresetRepository
import com.galvidex.mobile.transport.InputTransport
import com.galvidex.mobile.transport.TransportConnectionState
import com.galvidex.mobile.transport.TransportStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * WiFi 按键传输：通过 WebSocket 以 JSON 把按键/鼠标事件发送到电脑 Pinger Settings。
 */
class WifiConsoleTransport(
    private val presetRepository: PresetRepository,
    private val activePresetProvider: () -> Preset?,
    private val hostTargetProvider: () -> HostTarget = { HostTarget.WINDOWS },
    private val hostIpProvider: () -> String,
    private val hostPortProvider: () -> Int = { DEFAULT_WIFI_PORT },
) : InputTransport {

    private val _status = MutableStateFlow(
        TransportStatus(
            message = "WiFi 未连接 · 打开电脑 Pinger Settings",
        )
    )
    override val status: StateFlow<TransportStatus> = _status.asStateFlow()
    /** 最近一次文字注入失败原因 */
    @Volatile
    var lastInjectError: String? = null
        private set

    // The 8-second ping keeps an idle link alive and exposes a dead peer. A read timeout of 0
    // disables the read timeout, because the socket may sit silent for long stretches between
    // events.
    private val client = OkHttpClient.Builder()
        .pingInterval(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Listener callbacks compare their WebSocket with this field, so events from a socket replaced
    // by a later connect or disconnect are ignored.
    private var socket: WebSocket? = null
    // Ids start at 1. A reply without an id is read as -1, which never matches a pending request.
    private val reqId = AtomicLong(1)
    // Concurrent because the coroutine in injectText inserts and removes entries while the OkHttp
    // listener thread completes them.
    private val pending: MutableMap<Long, CompletableDeferred<Boolean>> = ConcurrentHashMap()

    override suspend fun connect() {
        val host = hostIpProvider().trim()
        // An out-of-range port is clamped rather than rejected, for example 0 becomes 1 and 70000
        // becomes 65535.
        val port = hostPortProvider().coerceIn(1, 65535)
        if (host.isBlank()) {
            _status.value = TransportStatus(
                TransportConnectionState.ERROR,
                "请先填写电脑 IP",
            )
            return
        }
        val wsRequest = WifiHostEndpoint.wsRequestOrNull(host, port)
        if (wsRequest == null) {
            _status.value = TransportStatus(
                TransportConnectionState.ERROR,
                "电脑 IP 无效（请填类似 192.168.1.8）",
                host.take(64),
                "Pinger Settings",
            )
            return
        }
        val hostNorm = WifiHostEndpoint.normalizeHost(host) ?: host
        // Dropping the previous socket first sets the field to null, so that socket's late
        // callbacks fail the identity check. It also fails any injection still waiting.
        disconnect()
        _status.value = TransportStatus(
            TransportConnectionState.CONNECTING,
            "正在连接 $hostNorm:$port…",
            hostNorm,
            "Pinger Settings",
        )
        socket = client.newWebSocket(
            wsRequest,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (webSocket !== socket) return
                    _status.value = TransportStatus(
                        TransportConnectionState.CONNECTED,
                        "WiFi 按键已连接 · $hostNorm:$port",
                        hostNorm,
                        "Pinger Settings",
                    )
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching {
                        val obj = JSONObject(text)
                        // If the reply has no id, the lookup below finds nothing, but a failure
                        // reply still records its error.
                        val id = obj.optLong("id", -1L)
                        val ok = obj.optBoolean("ok", false)
                        if (!ok) {
                            // The error is stored before the deferred completes, so injectText
                            // sees it as soon as its await returns false.
                            lastInjectError = obj.optString("error", "").ifBlank { "电脑拒绝注入" }
                        }
                        // Removing the entry lets each deferred complete at most once. A reply
                        // arriving after the timeout has already removed the entry is dropped.
                        pending.remove(id)?.complete(ok)
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (webSocket !== socket) return
                    failPending()
                    // Clears heldButtons, so the next session starts with no control marked as
                    // held.
                    releaseAll()
                    _status.value = TransportStatus(
                        TransportConnectionState.ERROR,
                        "连不上 $hostNorm:$port（检查 IP/端口与电脑 Settings）",
                        hostNorm,
                        "Pinger Settings",
                    )
                    socket = null
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the host's close handshake with normal closure code 1000, after
                    // which onClosed runs.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (webSocket !== socket) return
                    failPending()
                    releaseAll()
                    _status.value = TransportStatus(
                        TransportConnectionState.DISCONNECTED,
                        "WiFi 已断开 · $hostNorm:$port",
                        hostNorm,
                        "Pinger Settings",
                    )
                    socket = null
                }
            },
        )
    }

    // The socket is nulled before close, so its own onClosed fails the identity check and does not
    // replace this status. Held buttons are forgotten without sending key_up.
    override fun disconnect() {
        failPending()
        heldButtons.clear()
        val s = socket
        socket = null
        _status.value = TransportStatus(
            message = "WiFi 未连接 · 打开电脑 Pinger Settings",
        )
        s?.close(1000, "bye")
    }

    override suspend fun makeDiscoverable(durationSeconds: Int): Boolean = false

    override suspend fun injectText(text: String, submitAfter: Boolean): Boolean {
        if (text.isEmpty()) return false
        lastInjectError = null
        val id = reqId.getAndIncrement()
        val deferred = CompletableDeferred<Boolean>()
        // The deferred is registered before the frame is sent, so even an immediate reply finds
        // its entry.
        pending[id] = deferred
        val payload = JSONObject()
            .put("type", "inject_text")
            .put("id", id)
            .put("text", text)
            .put("submit", submitAfter)
        if (!sendJson(payload)) {
            pending.remove(id)
            lastInjectError = "WiFi 未连接"
            return false
        }
        // A null result means no reply within 4 seconds. A false result means the host answered
        // ok=false or failPending ran.
        val ok = withTimeoutOrNull(4_000) { deferred.await() }
        if (ok == null) {
            pending.remove(id)
            lastInjectError = "电脑无响应（超时）"
            return false
        }
        return ok
    }

    override fun sendKeyCombo(action: KeyAction) {
        // A blank action is ignored. So is any action that carries text, since text goes only
        // through injectText.
        if (action.keys.isEmpty() && action.modifiers.isEmpty() && action.injectText.isNullOrBlank()) return
        if (!action.injectText.isNullOrBlank()) return // 文字类动作不发送按键组合
        sendJson(keyPayload("key_combo", adapt(action)))
    }

    override fun sendRawKey(action: KeyAction, down: Boolean) {
        if (action.keys.isEmpty() && action.modifiers.isEmpty()) return
        sendJson(keyPayload(if (down) "key_down" else "key_up", adapt(action)))
    }

    // Holds the adapted action sent on key_down, so key_up repeats the same keys even if the
    // preset or the held modifier has changed since the press.
    private val heldButtons: MutableMap<ControlId, KeyAction> = ConcurrentHashMap()

    override fun sendButton(id: ControlId, down: Boolean, heldModifier: ControlId?) {
        val preset = activePresetProvider() ?: return
        if (down) {
            val action = presetRepository.resolveAction(preset, id, delta = 1, heldModifier = heldModifier) ?: return
            if (!action.injectText.isNullOrBlank()) return
            val adapted = adapt(action)
            heldButtons[id] = adapted
            sendJson(keyPayload("key_down", adapted).put("control", id.name))
        } else {
            // With no recorded press, the action is resolved again using the current modifier.
            // Text actions are filtered out, just as on press.
            val action = heldButtons.remove(id)
                ?: presetRepository.resolveAction(preset, id, delta = 1, heldModifier = heldModifier)
                    ?.takeIf { it.injectText.isNullOrBlank() }
                    ?.let(::adapt)
                ?: return
            sendJson(keyPayload("key_up", action).put("control", id.name))
        }
    }

    override fun sendKnobDelta(id: ControlId, delta: Int, heldModifier: ControlId?) {
        if (delta == 0) return
        val preset = activePresetProvider() ?: return
        val direction = if (delta > 0) 1 else -1
        val action = presetRepository.resolveRotary(preset, id, direction, heldModifier) ?: return
        // The sign picks the direction and the size picks the repeat count, capped at 20. For
        // example, -35 resolves the counter-clockwise action and sends it 20 times.
        val steps = abs(delta.coerceIn(-20, 20))
        // Each step goes through sendKeyCombo, so a rotary action that carries text sends nothing.
        repeat(steps) { sendKeyCombo(action) }
    }

    override fun sendMouseMove(dx: Int, dy: Int) {
        if (dx == 0 && dy == 0) return
        sendJson(
            JSONObject()
                .put("type", "mouse_move")
                .put("dx", dx)
                .put("dy", dy),
        )
    }

    override fun sendMouseButton(button: Int, down: Boolean) {
        sendJson(
            JSONObject()
                .put("type", "mouse_button")
                .put("button", button)
                .put("down", down),
        )
    }

    override fun sendMouseWheel(delta: Int) {
        if (delta == 0) return
        sendJson(
            JSONObject()
                .put("type", "mouse_wheel")
                .put("delta", delta),
        )
    }

    override fun releaseAll() {
        if (heldButtons.isNotEmpty()) {
            // Takes a snapshot first because sendButton removes entries from heldButtons while the
            // loop runs.
            val snapshot = heldButtons.keys.toList()
            snapshot.forEach { sendButton(it, false, null) }
            heldButtons.clear()
        }
        // Sent even when nothing is tracked, so the host can release keys it still considers
        // pressed.
        sendJson(JSONObject().put("type", "key_up_all"))
    }

    private fun adapt(action: KeyAction): KeyAction {
        // Without an active preset, the action is sent as resolved, with no platform adaptation.
        val preset = activePresetProvider() ?: return action
        return KeyActionAdapter.adapt(action, preset.platform, hostTargetProvider())
    }

    // Modifiers are serialized by their enum names. Keys and label are copied from the action.
    private fun keyPayload(type: String, action: KeyAction): JSONObject =
        JSONObject()
            .put("type", type)
            .put("modifiers", JSONArray(action.modifiers.map { it.name }))
            .put("keys", JSONArray(action.keys))
            .put("label", action.label)

    // Returns false when there is no socket or the status is not CONNECTED. Otherwise it returns
    // whether OkHttp accepted the frame into its send queue.
    private fun sendJson(json: JSONObject): Boolean {
        val s = socket ?: return false
        if (_status.value.state != TransportConnectionState.CONNECTED) return false
        return s.send(json.toString())
    }

    private fun failPending() {
        // Completing with false lets every waiting injectText return false instead of waiting out
        // its timeout.
        pending.values.forEach { it.complete(false) }
        pending.clear()
    }

    override fun refreshBondedHosts() = Unit

    override fun connectToHost(address: String): Boolean = false
}
