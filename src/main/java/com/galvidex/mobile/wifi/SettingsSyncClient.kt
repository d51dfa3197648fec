/*
 * Keeps a WebSocket session open to a desktop settings endpoint so the phone can answer pack
 * export requests, apply pushed packs and pull packs itself. connect() validates the host and
 * port, then replaces any earlier socket. The listener callbacks then publish every phase to
 * status. Each callback that changes state first checks that its socket is still the current one,
 * so late events from a replaced socket are ignored. The host apps supply export and import
 * through the onExportPack and onApplyPack callbacks.
 */
package com.galvidex.mobile.wifi

import com.galvidex.mobile.preset.DEFAULT_WIFI_PORT
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * allowRemoteApplyPack is volatile because onMessage reads it on the OkHttp thread, while other
 * threads may change it.
 */
class SettingsSyncClient(
    private val hostIpProvider: () -> String,
    private val hostPortProvider: () -> Int = { DEFAULT_WIFI_PORT },
    private val onApplyPack: (packJson: String) -> Boolean,
    private val onExportPack: (full: Boolean) -> String?,
    @Volatile var allowRemoteApplyPack: Boolean = true,
) {
    // Only this class writes the status; callers watch the read-only status view.
    private val _status = MutableStateFlow(SettingsSyncStatus())
    val status: StateFlow<SettingsSyncStatus> = _status.asStateFlow()

    // No read timeout for the long-lived socket; pings keep it alive.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // This is the current socket; the identity checks in the listener compare against it.
    private var socket: WebSocket? = null

    // The providers are read again on every call, so changing the host or port takes effect the
    // next time connect() runs.
    fun connect() {
        val rawHost = hostIpProvider().trim()
        // Out-of-range ports are clamped, not rejected, so 0 becomes 1 and 70000 becomes 65535.
        val port = hostPortProvider().coerceIn(1, 65535)
        if (rawHost.isBlank()) {
            _status.value = SettingsSyncStatus(SettingsSyncState.ERROR, "请先填写电脑 IP")
            return
        }
        val request = WifiHostEndpoint.wsRequestOrNull(rawHost, port)
        if (request == null) {
            // The raw host is cut to 64 characters so that a long invalid entry stays short in the
            // status.
            _status.value = SettingsSyncStatus(
                state = SettingsSyncState.ERROR,
                message = "电脑 IP 无效（请填类似 192.168.1.8）",
                hostAddress = rawHost.take(64),
            )
            return
        }
        // The normalized host is used for display; if normalization returns null, the trimmed raw
        // text is shown instead.
        val host = WifiHostEndpoint.normalizeHost(rawHost) ?: rawHost
        // disconnect() runs before the new socket is assigned, so the old socket's callbacks no
        // longer match socket and are dropped.
        disconnect()
        _status.value = SettingsSyncStatus(
            state = SettingsSyncState.CONNECTING,
            message = "连接设置端 $host:${port}…",
            hostAddress = host,
        )
        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Stale sockets are ignored here, so a replaced connection cannot mark the
                    // client as connected.
                    if (webSocket !== socket) return
                    _status.value = SettingsSyncStatus(
                        state = SettingsSyncState.CONNECTED,
                        message = "设置同步已连接 · $host:${port}",
                        hostAddress = host,
                    )
                    // The hello message announces this side as the phone and sends protocol
                    // version 1.
                    webSocket.send(
                        JSONObject()
                            .put("type", "hello")
                            .put("role", "phone")
                            .put("version", 1)
                            .toString(),
                    )
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Malformed JSON and any exception thrown while handling are swallowed, so a
                    // bad message never closes the socket.
                    runCatching {
                        val msg = JSONObject(text)
                        when (msg.optString("type")) {
                            "request_pack" -> {
                                // If the request has no id, the replies use "req" so the peer
                                // still gets an id back.
                                val id = msg.optString("id").ifBlank { "req" }
                                val full = msg.optBoolean("full", false)
                                // If the export throws, or returns null or blank text, the else
                                // branch sends a failed ack.
                                val pack = runCatching { onExportPack(full) }.getOrNull()
                                if (pack != null && pack.isNotBlank()) {
                                    webSocket.send(
                                        JSONObject()
                                            .put("type", "pack")
                                            .put("id", id)
                                            .put("pack", JSONObject(pack))
                                            .toString(),
                                    )
                                    _status.value = SettingsSyncStatus(
                                        state = SettingsSyncState.CONNECTED,
                                        message = if (full) "已上传全部设置" else "已上传当前排版与快捷键",
                                        hostAddress = host,
                                    )
                                } else {
                                    // A failed export gets a negative ack, and the status is left
                                    // unchanged.
                                    webSocket.send(
                                        JSONObject()
                                            .put("type", "ack")
                                            .put("id", id)
                                            .put("ok", false)
                                            .put("message", "export failed")
                                            .toString(),
                                    )
                                }
                            }
                            "apply_pack", "pack" -> {
                                // A missing id becomes an empty string, and that empty string is
                                // echoed back in the ack.
                                val id = msg.optString("id")
                                // While remote apply is disabled, incoming packs are refused with
                                // a negative ack and onApplyPack is never called.
                                if (!allowRemoteApplyPack) {
                                    webSocket.send(
                                        JSONObject()
                                            .put("type", "ack")
                                            .put("id", id)
                                            .put("ok", false)
                                            .put("message", "remote apply disabled; import on phone only")
                                            .toString(),
                                    )
                                    _status.value = SettingsSyncStatus(
                                        state = SettingsSyncState.CONNECTED,
                                        message = "已忽略电脑排版推送（仅手机端可导入）",
                                        hostAddress = host,
                                    )
                                    return@onMessage
                                }
                                val packJson = msg.optJSONObject("pack")?.toString()
                                // If "pack" is missing or is not a JSON object, the result is
                                // false without calling onApplyPack.
                                val ok = packJson != null && onApplyPack(packJson)
                                webSocket.send(
                                    JSONObject()
                                        .put("type", "ack")
                                        .put("id", id)
                                        .put("ok", ok)
                                        .put("message", if (ok) "applied" else "apply failed")
                                        .toString(),
                                )
                                _status.value = SettingsSyncStatus(
                                    state = SettingsSyncState.CONNECTED,
                                    message = if (ok) "已应用设置包" else "应用设置包失败",
                                    hostAddress = host,
                                )
                            }
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (webSocket !== socket) return
                    _status.value = SettingsSyncStatus(
                        state = SettingsSyncState.ERROR,
                        message = t.message ?: "设置端连接失败",
                        hostAddress = host,
                    )
                    // Clearing socket makes requestPack() a no-op until connect() runs again.
                    socket = null
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Closing with code 1000 answers the peer's close frame, which completes the
                    // close handshake so that onClosed follows.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (webSocket !== socket) return
                    _status.value = SettingsSyncStatus(
                        state = SettingsSyncState.DISCONNECTED,
                        message = "设置端已断开",
                        hostAddress = host,
                    )
                    socket = null
                }
            },
        )
    }

    fun disconnect() {
        val old = socket
        // socket is cleared before close(), so the old socket's onClosed callback fails the
        // identity check and does not overwrite the default status set here.
        socket = null
        _status.value = SettingsSyncStatus(message = "设置端未连接")
        old?.close(1000, "bye")
    }

    // A pull is sent only while a socket exists and the state is CONNECTED; otherwise the call
    // does nothing.
    fun requestPack() {
        val w = socket ?: return
        if (_status.value.state != SettingsSyncState.CONNECTED) return
        // The id takes the current time in milliseconds modulo 100000, so 1700000123456 gives
        // "pull-23456". Ids therefore repeat every 100 seconds.
        w.send(
            JSONObject()
                .put("type", "request_pack")
                .put("id", "pull-${System.currentTimeMillis() % 100000}")
                .toString(),
        )
    }
}
