package com.galvidex.mobile.ui.symbols

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Loads the bundled symbol catalog (assets/symbols/pinger-symbols.json) and per-symbol
 * vector SVGs (assets/symbols/svg/).
 * SVGs use `currentColor` as the foreground ink; render them with tinting by replacing
 * `currentColor` with a concrete hex color string before handing to a vector renderer.
 */
object SymbolLibrary {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read outside the lock on the fast path, so a write must be visible to other threads.
     */
    @Volatile
    private var catalog: SymbolCatalog? = null

    private val svgCache = ConcurrentHashMap<String, String>()

    fun catalog(context: Context): SymbolCatalog {
        catalog?.let { return it }
        synchronized(this) {
            // Checked again under the lock so only one thread reads and parses the file.
            catalog?.let { return it }
            // A missing or malformed file yields an empty catalog, which stays cached and is never
            // retried.
            val loaded = runCatching {
                context.assets.open("symbols/pinger-symbols.json")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                    .let { json.decodeFromString<SymbolCatalog>(it) }
            }.getOrElse { SymbolCatalog() }
            catalog = loaded
            return loaded
        }
    }

    /** Raw SVG markup with `currentColor` left intact for further tinting, or null when missing. */
    fun svgMarkup(context: Context, symbolId: String): String? {
        if (symbolId.isBlank()) return null
        // Only successful reads are cached, so a missing SVG goes back to the assets on every
        // call.
        svgCache[symbolId]?.let { return it }
        val markup = runCatching {
            context.assets.open("symbols/svg/sym.$symbolId.svg")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrNull() ?: return null
        svgCache[symbolId] = markup
        return markup
    }

    /**
     * Symbol SVG with `currentColor` replaced by the given hex color (e.g. "#F2EDE3") and
     * collapsed to a single line.
     */
    fun tintedSvgMarkup(context: Context, symbolId: String, colorHex: String): String? {
        val markup = svgMarkup(context, symbolId) ?: return null
        return markup.replace("currentColor", colorHex).replace(Regex("\\s+"), " ").trim()
    }

    /** Heuristic match of a (Chinese or English) key label to a symbol id. */
    fun matchLabel(label: String): String? {
        val q = label.trim()
        if (q.isEmpty()) return null
        // This does not load anything and returns null until catalog() has run once.
        val items = catalog?.symbols.orEmpty()
        if (items.isEmpty()) return null
        // Precedence is exact zh or en match, then a case-sensitive zh substring, then a keyword
        // substring; the first catalog entry that matches wins.
        items.firstOrNull { q.equals(it.zh, ignoreCase = true) || q.equals(it.en, ignoreCase = true) }?.let { return it.id }
        items.firstOrNull { it.zh.isNotBlank() && q.contains(it.zh) }?.let { return it.id }
        items.firstOrNull { it.keywords.any { k -> k.isNotBlank() && q.contains(k, ignoreCase = true) } }?.let { return it.id }
        return null
    }

    /** Ensure the catalog is loaded (safe to call eagerly from composition). */
    fun ensureCatalog(context: Context) { catalog(context) }
}
