// Stand-in for the PC companion program that the app's Wi-Fi path talks to (WebSocket on ws://<ip>:<port>/).
// It is NOT the real companion: it presses no keys and moves no mouse. It listens on 127.0.0.1 only, prints one
// line per frame the phone sends, answers inject_text and the sync socket's hello, and can send request_pack /
// apply_pack to the phone's sync socket, recording what comes back for tests.
package com.galvidex.mobile.stubs

import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class CompanionStandIn(port: Int, private val out: (String) -> Unit = ::println) {
    private enum class Role { KEY, SYNC }

    private val lock = Object()
    private val replies = HashMap<String, JsonObject>()
    private val nextId = AtomicInteger(1)
    private val started = CountDownLatch(1)
    @Volatile private var startError: Exception? = null
    @Volatile private var syncSocket: WebSocket? = null

    /** Every frame received on a key socket, in order. */
    val keyFrames: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Called (on a socket thread) when a sync socket says hello. */
    @Volatile var onSyncHello: (() -> Unit)? = null

    /** The last pack a console or test sent with applyPack; sent back when the phone asks with request_pack. */
    @Volatile private var lastPack: JsonObject? = null

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            if (conn.getAttachment<Role>() == Role.SYNC) say("sync socket closed ($code)")
            if (syncSocket === conn) syncSocket = null
        }
        override fun onMessage(conn: WebSocket, message: String) = received(conn, message)
        override fun onMessage(conn: WebSocket, message: ByteBuffer) = say("binary frame, ${message.remaining()} bytes (ignored)")
        override fun onError(conn: WebSocket?, ex: Exception) {
            if (conn == null) { startError = ex; started.countDown() } else say("socket error: ${ex.message}")
        }
    }

    /** The port it listens on: the one picked by the system when it was asked for port 0. */
    val port: Int get() = server.port

    fun start() {
        server.isReuseAddr = true
        server.start()
        if (!started.await(10, TimeUnit.SECONDS)) error("stand-in did not start")
        startError?.let { throw IllegalStateException("stand-in could not listen on 127.0.0.1", it) }
    }

    fun stop() = server.stop(1000)

    /** Sends request_pack to the phone's sync socket; returns the id used. */
    fun requestPack(full: Boolean): String {
        val id = "pc-req-${nextId.getAndIncrement()}"
        sendSync(buildJsonObject { put("type", "request_pack"); put("id", id); put("full", full) })
        return id
    }

    /** Sends apply_pack with [packJson] (a JSON object) to the phone's sync socket; returns the id used. */
    fun applyPack(packJson: String): String {
        val pack = Json.parseToJsonElement(packJson) as? JsonObject ?: throw IllegalArgumentException("pack is not a JSON object")
        lastPack = pack
        val id = "pc-apply-${nextId.getAndIncrement()}"
        sendSync(buildJsonObject { put("type", "apply_pack"); put("id", id); put("pack", pack) })
        return id
    }

    /** The pack or ack frame whose id is [id], waiting up to [timeoutMs]. */
    fun awaitReply(id: String, timeoutMs: Long): JsonObject? = waitFor(timeoutMs) { replies[id] }

    /** The first key-socket frame matching [predicate], waiting up to [timeoutMs]. */
    fun awaitFrame(predicate: (JsonObject) -> Boolean, timeoutMs: Long): JsonObject? =
        waitFor(timeoutMs) { keyFrames.firstOrNull(predicate) }

    /** True once a sync socket has said hello and is still open. */
    fun awaitSyncSocket(timeoutMs: Long): Boolean = waitFor(timeoutMs) { syncSocket?.takeIf { it.isOpen } } != null

    private fun <T> waitFor(timeoutMs: Long, probe: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                probe()?.let { return it }
                val left = end - System.currentTimeMillis()
                if (left <= 0) return null
                lock.wait(left)
            }
        }
    }

    private fun sendSync(frame: JsonObject) {
        val s = syncSocket?.takeIf { it.isOpen } ?: throw IllegalStateException("no phone sync socket is connected")
        s.send(frame.toString())
    }

    private fun say(line: String) = synchronized(out) { out(line) }

    private fun received(conn: WebSocket, text: String) {
        val msg = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (msg == null) return say("unreadable frame: $text")
        val type = msg.str("type")
        // The protocol's only way to tell the sockets apart: the sync socket's first frame is hello.
        val role = conn.getAttachment<Role>() ?: (if (type == "hello") Role.SYNC else Role.KEY).also { conn.setAttachment(it) }
        try {
            if (role == Role.SYNC) syncFrame(conn, type, msg) else keyFrame(conn, type, msg)
        } catch (e: Exception) {
            say("frame not understood ($e): $text")
        }
        synchronized(lock) { lock.notifyAll() }
    }

    private fun keyFrame(conn: WebSocket, type: String?, msg: JsonObject) {
        keyFrames.add(msg)
        say(when (type) {
            "key_combo", "key_down", "key_up" -> {
                val mods = (msg["modifiers"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
                val keys = (msg["keys"] as? JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.content.toIntOrNull() }
                val combo = (mods + keys.map(::hidName)).joinToString("+").ifEmpty { "(nothing)" }
                "$type $combo (keys ${keys.joinToString(",")}) label=${msg.str("label").orEmpty()}" +
                    (msg.str("control")?.let { " control=$it" } ?: "")
            }
            "key_up_all" -> "key_up_all"
            "mouse_move" -> "mouse_move dx=${msg.str("dx")} dy=${msg.str("dy")}"
            "mouse_button" -> "mouse_button ${msg.str("button")} ${if (msg.bool("down") == true) "down" else "up"}"
            "mouse_wheel" -> "mouse_wheel ${msg.str("delta")}"
            "inject_text" -> {
                val text = (msg["text"] as? JsonPrimitive)?.takeIf { it.isString }
                val reply = buildJsonObject {
                    put("id", msg["id"] ?: JsonNull)
                    put("ok", text != null)
                    if (text == null) put("error", "inject_text without text")
                }
                conn.send(reply.toString())
                "inject_text #${msg["id"]} ${text ?: "(no text)"} submit=${msg.bool("submit") == true}"
            }
            else -> "key socket, unknown frame: $msg"
        })
    }

    private fun syncFrame(conn: WebSocket, type: String?, msg: JsonObject) {
        val id = msg.str("id")
        when (type) {
            "hello" -> {
                say("hello from ${msg.str("role")} v${msg.str("version")}")
                syncSocket = conn
                conn.send(buildJsonObject { put("type", "hello"); put("role", "pc"); put("version", 1) }.toString())
                onSyncHello?.invoke()
            }
            "pack" -> { say("pack #$id: ${msg["pack"]}"); if (id != null) synchronized(lock) { replies[id] = msg } }
            "ack" -> {
                say("ack #$id ok=${msg.bool("ok") == true} ${msg.str("message").orEmpty()}".trimEnd())
                if (id != null) synchronized(lock) { replies[id] = msg }
            }
            "request_pack" -> {
                // The phone asks the computer for a pack: answer with the last pack this stand-in was given, if any.
                val pack = lastPack
                say("request_pack #$id from phone" + if (pack == null) " (no pack loaded: answered ok=false)" else " (answered with the last applied pack)")
                conn.send(buildJsonObject {
                    put("type", if (pack != null) "pack" else "ack"); put("id", id ?: "")
                    if (pack != null) put("pack", pack) else { put("ok", false); put("message", "stand-in has no pack loaded") }
                }.toString())
            }
            else -> say("sync socket, unknown frame: $msg")
        }
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    companion object {
        private val NAMED = mapOf(
            40 to "ENTER", 41 to "ESCAPE", 42 to "BACKSPACE", 43 to "TAB", 44 to "SPACE", 45 to "MINUS", 46 to "EQUAL",
            47 to "LEFT_BRACKET", 48 to "RIGHT_BRACKET", 49 to "BACKSLASH", 51 to "SEMICOLON", 52 to "QUOTE", 53 to "GRAVE",
            54 to "COMMA", 55 to "PERIOD", 56 to "SLASH", 57 to "CAPS_LOCK", 70 to "PRINT_SCREEN", 71 to "SCROLL_LOCK",
            72 to "PAUSE", 73 to "INSERT", 74 to "HOME", 75 to "PAGE_UP", 76 to "DELETE", 77 to "END", 78 to "PAGE_DOWN",
            79 to "RIGHT", 80 to "LEFT", 81 to "DOWN", 82 to "UP",
        )

        /** A readable name for a HID keyboard usage (the USB HID usage table), or its number. */
        fun hidName(usage: Int): String = when (usage) {
            in 4..29 -> ('A' + (usage - 4)).toString()
            in 30..38 -> ('1' + (usage - 30)).toString()
            39 -> "0"
            in 58..69 -> "F${usage - 57}"
            in 104..115 -> "F${usage - 91}"
            else -> NAMED[usage] ?: "0x%02X".format(usage)
        }
    }
}

/** Args: [port] (default 8766) [--apply <pack.json>]. Console: `request`, `request full`, `apply <file>`, `quit`. */
fun main(args: Array<String>) {
    val port = args.firstOrNull { !it.startsWith("--") && it.toIntOrNull() != null }?.toInt() ?: 8766
    val applyFile = args.indexOf("--apply").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: error("--apply needs a file") }
    val standIn = CompanionStandIn(port)
    if (applyFile != null) {
        val packJson = File(applyFile).readText()
        val sent = java.util.concurrent.atomic.AtomicBoolean(false)
        standIn.onSyncHello = {
            if (sent.compareAndSet(false, true)) Thread { send(standIn) { standIn.applyPack(packJson) } }.start()
        }
    }
    standIn.start()
    println("companion stand-in listening on ws://127.0.0.1:${standIn.port}/ (commands: request, request full, apply <file>, quit)")
    while (true) {
        val line = readlnOrNull()?.trim()
        if (line == null) {
            // No console (stdin closed): keep serving until the process is stopped.
            Thread.currentThread().join()
            return
        }
        when {
            line == "quit" -> { standIn.stop(); println("stopped"); return }
            line == "request" || line == "request full" -> send(standIn) { standIn.requestPack(full = line.endsWith("full")) }
            line.startsWith("apply ") -> send(standIn) { standIn.applyPack(File(line.removePrefix("apply ").trim()).readText()) }
            line.isEmpty() -> Unit
            else -> println("unknown command: $line (request, request full, apply <file>, quit)")
        }
    }
}

/** Sends one request, then prints the phone's pack or ack (or that none came). */
private fun send(standIn: CompanionStandIn, request: () -> String) {
    val id = try { request() } catch (e: Exception) { println("not sent: ${e.message}"); return }
    println("sent #$id")
    if (standIn.awaitReply(id, 10_000) == null) println("no reply to #$id within 10 s")
}
