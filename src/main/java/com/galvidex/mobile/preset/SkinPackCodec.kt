/*
 * Installs, reads and removes skin packs kept as folders under the app's files/skins directory,
 * with index.json there listing what is installed. install streams a zip into a temporary folder
 * and finds the pack root. It then checks the required files, the stage.html content, the
 * manifest, and that motion entries cover the layout, before moving the folder to skins/<id> and
 * updating the catalog. The load helpers later read parts of an installed pack by id and return
 * null or empty when a file is absent or fails to parse. Every id goes through sanitizeId before
 * it becomes a path, so an invalid id throws IllegalArgumentException.
 */
package com.galvidex.mobile.preset

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** 解析 `.pinger-skin` zip → 目录 + 摘要。 */
class SkinPackCodec(private val context: Context) {

    /**
     * ignoreUnknownKeys and isLenient let packs carry extra or loosely written JSON fields,
     * prettyPrint keeps index.json readable, and encodeDefaults writes every catalog field even
     * when it holds its default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Calls mkdirs on every access, so callers never need to create the directory themselves.
     */
    private val skinsRoot: File
        get() = File(context.filesDir, "skins").also { it.mkdirs() }

    private val indexFile: File get() = File(skinsRoot, "index.json")

    /**
     * A missing or unparsable index yields an empty catalog instead of an error, so a corrupt
     * index reads as no installed skins.
     */
    fun catalog(): ExternalSkinCatalog {
        if (!indexFile.exists()) return ExternalSkinCatalog()
        return runCatching {
            json.decodeFromString<ExternalSkinCatalog>(indexFile.readText())
        }.getOrDefault(ExternalSkinCatalog())
    }

    fun saveCatalog(catalog: ExternalSkinCatalog) {
        indexFile.writeText(json.encodeToString(catalog))
    }

    fun skinDir(id: String): File = File(skinsRoot, sanitizeId(id))

    fun loadManifest(id: String): SkinPackManifest? {
        val f = File(skinDir(id), FILE_MANIFEST)
        if (!f.exists()) return null
        return runCatching { json.decodeFromString<SkinPackManifest>(f.readText()) }.getOrNull()
    }

    fun loadLayout(id: String): PhoneLayout? {
        val f = File(skinDir(id), FILE_LAYOUT)
        if (!f.exists()) return null
        return runCatching { json.decodeFromString<PhoneLayout>(f.readText()) }.getOrNull()
    }

    fun loadMotionJson(id: String): String? {
        val f = File(skinDir(id), FILE_MOTION)
        return if (f.exists()) f.readText() else null
    }

    fun loadFxJson(id: String): String? {
        val f = File(skinDir(id), FILE_FX)
        return if (f.exists()) f.readText() else null
    }

    fun soundsDir(id: String): File = File(skinDir(id), DIR_SOUNDS)

    fun fxDir(id: String): File = File(skinDir(id), DIR_FX)

    /**
     * Reads a JSON object of title to ControlId enum name, for example labels.json or groups.json.
     * Entries whose value is not an enum constant name are dropped one by one, while a file that
     * fails to parse at all gives an empty map.
     */
    fun loadTitleMap(id: String, fileName: String): Map<String, ControlId> {
        val f = File(skinDir(id), fileName)
        if (!f.exists()) return emptyMap()
        return runCatching {
            val raw = json.decodeFromString<Map<String, String>>(f.readText())
            raw.mapNotNull { (title, name) ->
                val cid = runCatching { ControlId.valueOf(name) }.getOrNull() ?: return@mapNotNull null
                title to cid
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    fun stageFile(id: String): File = File(skinDir(id), FILE_STAGE)

    fun previewFile(id: String): File? {
        val f = File(skinDir(id), FILE_PREVIEW)
        return if (f.exists()) f else null
    }

    fun loadOptionalPreset(id: String): Preset? {
        val f = File(skinDir(id), FILE_PRESET)
        if (!f.exists()) return null
        return runCatching { json.decodeFromString<Preset>(f.readText()) }.getOrNull()
    }

    /**
     * knownSize is only a pre-check: the default -1 skips it, and extractZip still enforces the
     * limit on the bytes it actually writes.
     */
    fun install(input: InputStream, knownSize: Long = -1L): InstalledSkinPack {
        if (knownSize > MAX_BYTES) throw SkinPackException.TooLarge(MAX_BYTES)

        // The temporary folder sits inside skinsRoot, so the later renameTo stays under the same
        // parent; the timestamp suffix keeps separate imports apart.
        val tmp = File(skinsRoot, ".tmp-import-${System.currentTimeMillis()}")
        if (tmp.exists()) tmp.deleteRecursively()
        tmp.mkdirs()
        try {
            extractZip(input, tmp)
            val packRoot = resolvePackRoot(tmp)
            validateFilesPresent(packRoot)

            val stageHtml = File(packRoot, FILE_STAGE).readText()
            rejectUnsafeHtml(stageHtml)

            val manifest = json.decodeFromString<SkinPackManifest>(File(packRoot, FILE_MANIFEST).readText())
            validateManifest(manifest)

            val layout = json.decodeFromString<PhoneLayout>(File(packRoot, FILE_LAYOUT).readText())
            // motion.json is optional; an absent file is treated as an empty object, so any slot
            // that needs motion fails validation.
            val motionObj = File(packRoot, FILE_MOTION).let { f ->
                if (f.exists()) json.parseToJsonElement(f.readText()).jsonObject else JsonObject(emptyMap())
            }
            validateLayoutAndMotion(layout, motionObj)

            val id = sanitizeId(manifest.id)
            val dest = File(skinsRoot, id)
            // Deletes the folders of existing records with the same id, ignoring case. runCatching
            // absorbs the require failure that sanitizeId raises for an invalid stored dirName.
            catalog().items.filter { it.id.equals(id, ignoreCase = true) }
                .forEach { old -> runCatching { skinDir(old.dirName) }.getOrNull()?.deleteRecursively() }
            if (dest.exists()) dest.deleteRecursively()
            // When rename fails, the fallback is copy and then delete. If packRoot is the temp
            // folder itself, a successful rename leaves nothing for the finally block to remove.
            if (!packRoot.renameTo(dest)) {
                packRoot.copyRecursively(dest, overwrite = true)
                packRoot.deleteRecursively()
            }
            if (!File(dest, FILE_MOTION).exists()) {
                // Installed packs always get a motion.json, so loadMotionJson returns "{}" instead
                // of null for packs that shipped without one.
                File(dest, FILE_MOTION).writeText("{}")
            }

            val record = ExternalSkinRecord(
                id = id,
                name = manifest.name.ifBlank { id },
                author = manifest.author,
                installedAt = System.currentTimeMillis(),
                dirName = id,
            )
            // The catalog is re-read after the move, and any same-id record, ignoring case, is
            // replaced by the new one at the end of the list.
            val cat = catalog()
            val filtered = cat.items.filterNot { it.id.equals(id, ignoreCase = true) }
            saveCatalog(cat.copy(items = filtered + record))

            return InstalledSkinPack(record, manifest.copy(id = id), layout, dest.absolutePath)
        } finally {
            if (tmp.exists()) tmp.deleteRecursively()
        }
    }

    /**
     * Returns whether the folder was removed, but drops the catalog entry either way.
     */
    fun delete(id: String): Boolean {
        val safe = sanitizeId(id)
        val dir = File(skinsRoot, safe)
        val removed = if (dir.exists()) dir.deleteRecursively() else false
        val cat = catalog()
        saveCatalog(cat.copy(items = cat.items.filterNot { it.id.equals(safe, ignoreCase = true) }))
        return removed
    }

    private fun extractZip(input: InputStream, dest: File) {
        ZipInputStream(input.buffered()).use { zis ->
            var total = 0L
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                // Backslashes become slashes so Windows-style entry names unpack into nested
                // folders. Any name containing "..", even inside a file name, is rejected.
                val name = entry.name.replace('\\', '/')
                if (name.contains("..")) {
                    throw SkinPackException.UnsafeContent("非法路径: $name")
                }
                val out = File(dest, name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { os ->
                        val buf = ByteArray(8192)
                        var n: Int
                        while (zis.read(buf).also { n = it } > 0) {
                            // total counts uncompressed bytes across all entries. Once it passes
                            // MAX_BYTES (12 × 1024 × 1024 = 12,582,912 bytes), extraction stops
                            // with TooLarge.
                            total += n
                            if (total > MAX_BYTES) {
                                throw SkinPackException.TooLarge(MAX_BYTES)
                            }
                            os.write(buf, 0, n)
                        }
                    }
                }
                // Closes the current entry before advancing, so the next read starts at the next
                // entry's data.
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    /**
     * Handles zips that wrap everything in one folder. For example, extracting
     * mySkin/manifest.json plus __MACOSX/ gives one real child, mySkin, which becomes the root.
     * Otherwise the extraction folder itself is the root.
     */
    private fun resolvePackRoot(extracted: File): File {
        val children = extracted.listFiles()?.filter { it.name != "__MACOSX" }.orEmpty()
        if (children.size == 1 && children[0].isDirectory) {
            val nested = children[0]
            if (File(nested, FILE_MANIFEST).exists() || File(nested, FILE_STAGE).exists()) {
                return nested
            }
        }
        return extracted
    }

    private fun validateFilesPresent(root: File) {
        listOf(FILE_MANIFEST, FILE_STAGE, FILE_LAYOUT).forEach { name ->
            if (!File(root, name).exists()) {
                throw SkinPackException.MissingFile(name)
            }
        }
    }

    private fun validateManifest(manifest: SkinPackManifest) {
        if (manifest.format != "pinger-skin") {
            throw SkinPackException.InvalidFormat("format 应为 pinger-skin，实际为 ${manifest.format}")
        }
        // The range 1..1 accepts only formatVersion 1.
        if (manifest.formatVersion !in 1..1) {
            throw SkinPackException.InvalidFormat("不支持的 formatVersion=${manifest.formatVersion}")
        }
        if (manifest.id.isBlank()) {
            throw SkinPackException.Validation("manifest.id 不能为空")
        }
        if (!isValidId(manifest.id)) {
            throw SkinPackException.Validation("manifest.id 仅允许字母数字、点、下划线、连字符")
        }
    }

    private fun validateLayoutAndMotion(layout: PhoneLayout, motion: JsonObject) {
        // Only enabled slots with positive width and height are checked. Rotary and horizontal or
        // vertical fader controls need a motion key equal to their ControlId name.
        for (slot in layout.slots.filter { it.enabled && it.w > 0 && it.h > 0 }) {
            val role = slot.controlRole()
            val needsMotion = role == ControlRole.ROTARY || role == ControlRole.FADER_H || role == ControlRole.FADER_V
            if (needsMotion && !motion.containsKey(slot.controlId.name)) {
                throw SkinPackException.Validation("控件 ${slot.controlId.name}（$role）缺少 motion.json 条目")
            }
        }
    }

    private fun rejectUnsafeHtml(html: String) {
        // Lowercasing with Locale.ROOT makes every check case-insensitive. The last regex flags a
        // tag with an attribute starting with "on" after whitespace or a slash and followed by
        // "=", such as <div onclick = "x">.
        val lower = html.lowercase(Locale.ROOT)
        if (Regex("https?://").containsMatchIn(lower)) {
            throw SkinPackException.UnsafeContent("stage.html 不允许外链 URL")
        }
        if (Regex("<script\\b").containsMatchIn(lower)) {
            throw SkinPackException.UnsafeContent("stage.html 不允许 <script>")
        }
        if (lower.contains("javascript:")) {
            throw SkinPackException.UnsafeContent("stage.html 不允许 javascript:")
        }
        if (Regex("<[^>]*[\\s/]on[a-z]+\\s*=").containsMatchIn(lower)) {
            throw SkinPackException.UnsafeContent("stage.html 不允许内联事件属性")
        }
    }

    /**
     * Trims surrounding whitespace first, so " abc " becomes "abc"; an invalid result throws
     * IllegalArgumentException through require.
     */
    private fun sanitizeId(id: String): String {
        val trimmed = id.trim()
        require(isValidId(trimmed)) { "非法皮肤 id: $id" }
        return trimmed
    }

    private fun isValidId(id: String): Boolean =
        SAFE_ID.matches(id) && id != "." && id != ".."

    companion object {
        const val MAX_BYTES = 12L * 1024 * 1024

        const val DIR_SOUNDS = "sounds"
        const val DIR_FX = "fx"
        const val FILE_MANIFEST = "manifest.json"
        const val FILE_STAGE = "stage.html"
        const val FILE_LAYOUT = "layout.json"
        const val FILE_MOTION = "motion.json"
        const val FILE_FX = "fx.json"
        const val FILE_LABELS = "labels.json"
        const val FILE_GROUPS = "groups.json"
        const val FILE_PRESET = "preset.json"
        const val FILE_PREVIEW = "preview.png"

        private val SAFE_ID = Regex("^[A-Za-z0-9._-]+$")

        /**
         * Accepts either suffix in any case; null or blank names return false.
         */
        fun isSkinPackFileName(name: String?): Boolean {
            if (name.isNullOrBlank()) return false
            val lower = name.lowercase(Locale.ROOT)
            return lower.endsWith(".pinger-skin") || lower.endsWith(".pinger-skin.zip")
        }
    }
}
