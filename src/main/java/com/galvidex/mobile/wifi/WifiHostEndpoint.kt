package com.galvidex.mobile.wifi

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object WifiHostEndpoint {
    fun halfWidthDraft(raw: String): String = raw.map { c ->
        when {
            c in '\uFF10'..'\uFF19' -> ('0' + (c - '\uFF10'))
            c in '\uFF21'..'\uFF3A' -> ('A' + (c - '\uFF21'))
            c in '\uFF41'..'\uFF5A' -> ('a' + (c - '\uFF41'))
            c == '\uFF0E' || c == '\u3002' -> '.'
            c == '\uFF1A' -> ':'
            else -> c
        }
    }.joinToString(separator = "")

    /**
     * Accepts a bare host or an IPv4 host:port (the port is dropped). Input carrying a scheme,
     * path, query, fragment, user info or whitespace returns null.
     */
    fun normalizeHost(raw: String): String? {
        // Fullwidth input is folded first, so "１９２：８０" reaches the port regex as "192:80".
        var h = halfWidthDraft(raw).trim()
        if (h.isBlank()) return null
        if (h.contains("://", ignoreCase = true)) return null
        if (h.any { it.isWhitespace() || it == '/' || it == '?' || it == '#' || it == '@' }) return null
        Regex("^(\\d{1,3}(?:\\.\\d{1,3}){3}):(\\d{1,5})$").matchEntire(h)?.let { m -> h = m.groupValues[1] }
        val onlyAlphaNum = Regex("^[A-Za-z0-9][A-Za-z0-9.\\-]*$").matches(h)
        val numericDotPrefix = Regex("^\\d{1,3}(?:\\.\\d{1,3}){0,3}\\.?$").matches(h)
        if (!onlyAlphaNum && !numericDotPrefix) return null
        // Strip trailing dots.
        val out = h.trimEnd('.')
        return out.ifBlank { null }
    }

    /** Null when the host is invalid or the WebSocket request cannot be built. */
    fun wsRequestOrNull(hostRaw: String, port: Int): okhttp3.Request? {
        val h = normalizeHost(hostRaw) ?: return null
        // Out-of-range ports are clamped, so 0 becomes 1 and 70000 becomes 65535.
        val p = port.coerceIn(1, 65535)
        // Parsing as an http URL first validates the host and yields OkHttp's normalized host and
        // port for the ws URL; runCatching turns a build failure into null.
        val http = "http://$h:$p/".toHttpUrlOrNull() ?: return null
        return runCatching { okhttp3.Request.Builder().url("ws://${http.host}:${http.port}").build() }.getOrNull()
    }
}
