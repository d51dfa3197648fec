/*
 * Builds one JSON record per call from a session id, run id, hypothesis id, location, message,
 * timestamp and a data map. It writes that record to logcat at once on the caller's thread. It
 * then posts the same string on a single background worker, so posts leave in call order, one at a
 * time, without blocking the caller.
 */
package com.galvidex.mobile

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** Writes debug events to logcat and posts them as JSON to a local ingest endpoint. */
object DebugAgentLog {
    private const val SESSION = "37899c"
    private const val ENDPOINT =
        "http://127.0.0.1:7735/ingest/00000000-0000-0000-0000-000000000000"
    private const val TAG = "DBG37899c"

    /**
     * One worker thread queues the posts, so a slow or dead endpoint delays every post queued
     * behind it.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    fun log(
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        runId: String = "pre-fix",
    ) {
        // The payload string is built on the caller's thread, so later changes to the passed map
        // do not reach the posted record.
        val payload =
            JSONObject().apply {
                put("sessionId", SESSION)
                put("runId", runId)
                put("hypothesisId", hypothesisId)
                put("location", location)
                put("message", message)
                put("timestamp", System.currentTimeMillis())
                val dataJson =
                    JSONObject().apply {
                        // Null values become JSONObject.NULL because org.json drops a key that is
                        // put with a plain null, and the key would vanish from the record.
                        data.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
                    }
                put("data", dataJson)
            }.toString()

        // The logcat copy is written before the network attempt, so the record survives a failed
        // post.
        Log.e(TAG, payload)

        io.execute {
            try {
                val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("X-Debug-Session-Id", SESSION)
                conn.doOutput = true
                // Each phase can wait up to 800 ms.
                conn.connectTimeout = 800
                conn.readTimeout = 800
                OutputStreamWriter(conn.outputStream).use { it.write(payload) }
                // Reading the response code sends the request and waits for the status; the
                // response body is never read.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "ingest fail: ${e.message}")
            }
        }
    }
}
