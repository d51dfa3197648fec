/*
 * Manages sound-effect packs kept under the app's private "sfx" directory: each installed pack
 * lives in a subdirectory named by its sanitized id, and index.json holds a catalog of installed
 * records. Loading reads a pack's manifest, or falls back to conventional file names, and decodes
 * its psnd samples through PsndCodec into a LoadedSfxPack; built-in packs are read from assets
 * instead. install extracts a zip into a temporary directory, finds the pack root, validates the
 * manifest and samples, moves the pack into place and rewrites the catalog. Every pack directory
 * path built from an id passes through sanitizePackId first.
 */
package com.galvidex.mobile.preset

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json

/**
 * 音效包文件系统：读取目录与内置资源、导入 zip、解码 psnd 采样。
 */
class SfxPackCodec(private val context: Context) {
    /**
     * Lenient parsing with ignoreUnknownKeys lets manifests and catalogs carrying extra fields
     * still decode; encodeDefaults makes saved catalogs write every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * mkdirs runs on each call so the root exists before any read or write; its result is ignored.
     */
    private fun sfxRootDir(): File = File(context.filesDir, "sfx").apply { mkdirs() }

    private fun indexFile(): File = File(sfxRootDir(), "index.json")

    /**
     * A missing or unparsable index yields an empty catalog, so a corrupt index.json is treated as
     * empty and overwritten by the next save.
     */
    fun catalog(): ExternalSfxCatalog {
        if (!indexFile().exists()) return ExternalSfxCatalog()
        return runCatching {
            json.decodeFromString(ExternalSfxCatalog.serializer(), indexFile().readText())
        }.getOrDefault(ExternalSfxCatalog())
    }

    /**
     * Replaces the whole index; callers do read-modify-write through catalog() and then save.
     */
    fun saveCatalog(catalog: ExternalSfxCatalog) {
        indexFile().writeText(json.encodeToString(ExternalSfxCatalog.serializer(), catalog))
    }

    /**
     * require throws IllegalArgumentException for ids outside SAFE_ID or equal to "." or "..", so
     * an id such as "a/b" cannot escape the sfx root.
     */
    fun packDir(id: String): File = File(sfxRootDir(), sanitizePackId(id))

    /**
     * Returns null when manifest.json is absent or fails to parse; an invalid id still throws from
     * packDir.
     */
    fun loadManifest(id: String): SfxPackManifest? {
        val dir = packDir(id)
        val manifestFile = File(dir, FILE_MANIFEST)
        if (!manifestFile.exists()) return null
        return runCatching {
            json.decodeFromString(SfxPackManifest.serializer(), manifestFile.readText())
        }.getOrNull()
    }

    fun loadPack(id: String): LoadedSfxPack? {
        val dir = packDir(id)
        val manifest = loadManifest(id) ?: return null
        return loadFromDir(dir, manifest)
    }

    /**
     * With a manifest passed in it is used as is; otherwise the directory's own manifest.json is
     * read. keyTap and scrollTick are required (decodeSample throws MissingFile), keyDown and
     * keyUp are skipped when their files are absent, and any throwable turns into null.
     */
    fun loadFromDir(dir: File, manifest: SfxPackManifest? = null): LoadedSfxPack? {
        if (!dir.isDirectory) return null
        val m = manifest ?: run {
            val mf = File(dir, FILE_MANIFEST)
            if (!mf.exists()) {
                // 无 manifest 时，以目录名为 id 尝试默认文件名
                return loadImplicitDir(dir)
            }
            // A manifest that exists but fails to parse returns null rather than falling back to
            // the implicit layout.
            runCatching { json.decodeFromString(SfxPackManifest.serializer(), mf.readText()) }.getOrNull()
                ?: return null
        }
        return try {
            val keyTap = decodeSample(dir, m.samples.keyTap)
            val scroll = decodeSample(dir, m.samples.scrollTick)
            val keyDown = m.samples.keyDown?.let { rel ->
                File(dir, rel).takeIf { it.exists() }?.let { PsndCodec.decodeFile(it) }
            }
            val keyUp = m.samples.keyUp?.let { rel ->
                File(dir, rel).takeIf { it.exists() }?.let { PsndCodec.decodeFile(it) }
            }
            LoadedSfxPack(
                id = m.id,
                name = m.name.ifBlank { m.id },
                keyTap = keyTap,
                scrollTick = scroll,
                keyDown = keyDown,
                keyUp = keyUp,
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Each sample is looked up first under samples/ and then at the pack root; a missing key_tap
     * or scroll_tick returns null, while missing key_down or key_up just stay null. Both id and
     * name come from the directory name.
     */
    fun loadImplicitDir(dir: File): LoadedSfxPack? {
        val keyTap = File(dir, "samples/key_tap.psnd").takeIf { it.exists() }
            ?: File(dir, "key_tap.psnd").takeIf { it.exists() }
            ?: return null
        val scroll = File(dir, "samples/scroll_tick.psnd").takeIf { it.exists() }
            ?: File(dir, "scroll_tick.psnd").takeIf { it.exists() }
            ?: return null
        val keyDown = File(dir, "samples/key_down.psnd").takeIf { it.exists() }
            ?: File(dir, "key_down.psnd").takeIf { it.exists() }
        val keyUp = File(dir, "samples/key_up.psnd").takeIf { it.exists() }
            ?: File(dir, "key_up.psnd").takeIf { it.exists() }
        return runCatching {
            LoadedSfxPack(
                id = dir.name,
                name = dir.name,
                keyTap = PsndCodec.decodeFile(keyTap),
                scrollTick = PsndCodec.decodeFile(scroll),
                keyDown = keyDown?.let { PsndCodec.decodeFile(it) },
                keyUp = keyUp?.let { PsndCodec.decodeFile(it) },
            )
        }.getOrNull()
    }

    /** 读取内置包（assets/sfx/&lt;id&gt;/） */
    fun loadBuiltinFromAssets(id: String): LoadedSfxPack? {
        // The id is not sanitized here; it only forms an asset path.
        val root = "sfx/$id"
        return runCatching {
            val manifestText = context.assets.open("$root/$FILE_MANIFEST").bufferedReader().use { it.readText() }
            val manifest = json.decodeFromString(SfxPackManifest.serializer(), manifestText)

            // Opens the asset and closes the stream after decoding.
            fun asset(rel: String): PsndCodec.Sample =
                context.assets.open("$root/$rel").use { PsndCodec.decode(it) }

            // A failure on a required sample nulls the whole pack through the outer runCatching,
            // whereas optional samples that fail are dropped one by one.
            LoadedSfxPack(
                id = manifest.id,
                name = manifest.name.ifBlank { manifest.id },
                keyTap = asset(manifest.samples.keyTap),
                scrollTick = asset(manifest.samples.scrollTick),
                keyDown = manifest.samples.keyDown?.let { runCatching { asset(it) }.getOrNull() },
                keyUp = manifest.samples.keyUp?.let { runCatching { asset(it) }.getOrNull() },
            )
        }.getOrNull()
    }

    fun listBuiltinIds(): List<String> = BUILTIN_IDS

    /**
     * 从 zip 输入流安装音效包。
     */
    fun install(input: InputStream, knownSize: Long = -1L): InstalledSfxPack {
        // The default -1 means size unknown, leaving only the running byte count in extractZip to
        // enforce the limit.
        if (knownSize > MAX_BYTES) {
            throw SfxPackException.TooLarge(MAX_BYTES)
        }
        // The leading dot and millisecond timestamp give a per-import name; any leftover with the
        // same name is deleted first.
        val tmp = File(sfxRootDir(), ".tmp-import-${System.currentTimeMillis()}")
        if (tmp.exists()) tmp.deleteRecursively()
        tmp.mkdirs()
        try {
            extractZip(input, tmp)
            val packRoot = resolvePackRoot(tmp)
            validateFilesPresent(packRoot)
            val manifest = json.decodeFromString(
                SfxPackManifest.serializer(),
                File(packRoot, FILE_MANIFEST).readText(),
            )
            validateManifest(manifest)
            validateSamples(packRoot, manifest)

            // Trims the id; validateManifest already checked the untrimmed id, so surrounding
            // whitespace is rejected before this point.
            val id = sanitizePackId(manifest.id)
            // Rejects ids starting with "builtin." so an import cannot claim a built-in id.
            if (id.startsWith("builtin.")) {
                throw SfxPackException.Validation("不能覆盖内置音效 id: $id")
            }

            val dest = File(sfxRootDir(), id)
            // Deletes directories of earlier records whose id matches ignoring case, using their
            // stored dirName; installing "Pack" after "pack" removes sfx/pack. runCatching skips
            // records whose dirName fails sanitizing.
            catalog().items.filter { it.id.equals(id, ignoreCase = true) }
                .forEach { old -> runCatching { packDir(old.dirName) }.getOrNull()?.deleteRecursively() }
            if (dest.exists()) dest.deleteRecursively()
            // renameTo can fail, for example across filesystems, so the pack is copied and the
            // source deleted instead.
            if (!packRoot.renameTo(dest)) {
                packRoot.copyRecursively(dest, overwrite = true)
                packRoot.deleteRecursively()
            }

            val record = ExternalSfxRecord(
                id = id,
                name = manifest.name.ifBlank { id },
                author = manifest.author,
                installedAt = System.currentTimeMillis(),
                dirName = id,
            )
            // The catalog is read again and any case-insensitive match is replaced, keeping one
            // record per id.
            val catalog = catalog()
            val updated = catalog.items.filterNot { it.id.equals(id, ignoreCase = true) } + record
            saveCatalog(catalog.copy(items = updated))

            // The returned manifest carries the trimmed id that names the directory.
            return InstalledSfxPack(
                record = record,
                manifest = manifest.copy(id = id),
                dirAbsolutePath = dest.absolutePath,
            )
        } finally {
            // Runs on success and failure; when packRoot was a nested folder, tmp still exists
            // after the move and must be removed.
            if (tmp.exists()) tmp.deleteRecursively()
        }
    }

    /**
     * Returns true only when an existing directory was deleted; the catalog entry is removed
     * either way, built-in ids are refused, and an invalid id throws from sanitizePackId.
     */
    fun delete(id: String): Boolean {
        val safeId = sanitizePackId(id)
        if (safeId.startsWith("builtin.")) return false
        val dir = File(sfxRootDir(), safeId)
        var removed = false
        if (dir.exists()) removed = dir.deleteRecursively()
        val catalog = catalog()
        val updated = catalog.items.filterNot { it.id.equals(safeId, ignoreCase = true) }
        saveCatalog(catalog.copy(items = updated))
        return removed
    }

    private fun decodeSample(dir: File, rel: String): PsndCodec.Sample {
        val f = File(dir, rel)
        if (!f.exists()) throw SfxPackException.MissingFile(rel)
        return PsndCodec.decodeFile(f)
    }

    private fun extractZip(input: InputStream, dest: File) {
        ZipInputStream(input.buffered()).use { zis ->
            var entry = zis.nextEntry
            var total = 0L
            while (entry != null) {
                // Backslashes become slashes so Windows-style entry names create nested paths and
                // face the same check.
                val name = entry.name.replace('\\', '/')
                // Any name containing "..", even "a..b.psnd", is rejected, which blocks entries
                // that climb out of dest.
                if (name.contains("..")) {
                    throw SfxPackException.UnsafeContent("非法路径: $name")
                }
                val outFile = File(dest, name)
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Only lowercase-compared extensions are checked; .txt and .md are accepted as
                    // well as .json and .psnd.
                    val ext = name.lowercase()
                    val allowed = ext.endsWith(".json") ||
                        ext.endsWith(".psnd") ||
                        ext.endsWith(".txt") ||
                        ext.endsWith(".md")
                    if (!allowed) {
                        throw SfxPackException.UnsafeContent("不允许的文件类型: $name（仅 .psnd / JSON）")
                    }
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos ->
                        val buf = ByteArray(8 * 1024)
                        while (true) {
                            val n = zis.read(buf)
                            // read returns -1 at the end of the current entry.
                            if (n <= 0) break
                            // The total counts decompressed bytes across all entries, so the limit
                            // applies to extracted size: two 3 MiB samples reach 6 MiB and abort.
                            total += n
                            if (total > MAX_BYTES) {
                                throw SfxPackException.TooLarge(MAX_BYTES)
                            }
                            fos.write(buf, 0, n)
                        }
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    private fun resolvePackRoot(extracted: File): File {
        val children = extracted.listFiles()?.filterNot { it.name == "__MACOSX" }.orEmpty()
        if (children.size == 1 && children[0].isDirectory) {
            val nested = children[0]
            if (File(nested, FILE_MANIFEST).exists()) return nested
        }
        return extracted
    }

    private fun validateFilesPresent(root: File) {
        if (!File(root, FILE_MANIFEST).exists()) {
            throw SfxPackException.MissingFile(FILE_MANIFEST)
        }
    }

    private fun validateManifest(manifest: SfxPackManifest) {
        // Only the exact format string and formatVersion 1 are accepted.
        if (manifest.format != "pinger-sfx") {
            throw SfxPackException.InvalidFormat("format 应为 pinger-sfx，实际为 ${manifest.format}")
        }
        if (manifest.formatVersion !in 1..1) {
            throw SfxPackException.InvalidFormat("不支持的 formatVersion=${manifest.formatVersion}")
        }
        if (manifest.id.isBlank()) throw SfxPackException.Validation("manifest.id 不能为空")
        // Same rule as sanitizePackId, but applied to the untrimmed id.
        if (!SAFE_ID.matches(manifest.id) || isDotSegment(manifest.id.trim())) {
            throw SfxPackException.Validation("manifest.id 仅允许字母数字、点、下划线、连字符")
        }
    }

    private fun validateSamples(root: File, manifest: SfxPackManifest) {
        // Required samples must exist and decode; decode exceptions propagate and abort the
        // install.
        fun check(rel: String) {
            val f = File(root, rel)
            if (!f.exists()) throw SfxPackException.MissingFile(rel)
            PsndCodec.decodeFile(f)
        }
        check(manifest.samples.keyTap)
        check(manifest.samples.scrollTick)
        // Optional samples may be absent, but one that is present must decode.
        manifest.samples.keyDown?.let { rel ->
            val f = File(root, rel)
            if (f.exists()) PsndCodec.decodeFile(f)
        }
        manifest.samples.keyUp?.let { rel ->
            val f = File(root, rel)
            if (f.exists()) PsndCodec.decodeFile(f)
        }
    }

    private fun sanitizePackId(id: String): String {
        val trimmed = id.trim()
        require(SAFE_ID.matches(trimmed) && !isDotSegment(trimmed)) { "非法音效包 id: $id" }
        return trimmed
    }

    private fun isDotSegment(id: String): Boolean = id == "." || id == ".."

    companion object {
        const val FILE_MANIFEST = "manifest.json"
        /**
         * 4 × 1024 × 1024 = 4,194,304 bytes, shared by the declared-size check and the extraction
         * count.
         */
        const val MAX_BYTES = 4L * 1024 * 1024
        const val DEFAULT_BUILTIN_ID = "builtin.mx-brown"
        val BUILTIN_IDS = listOf(DEFAULT_BUILTIN_ID, "builtin.mx-blue", "builtin.clicky-synth")
        private val SAFE_ID = Regex("^[A-Za-z0-9._-]+$")

        /**
         * Case-insensitive suffix test; a null name becomes empty and returns false.
         */
        fun isSfxPackFileName(name: String?): Boolean {
            val lower = name?.lowercase().orEmpty()
            return lower.endsWith(".pinger-sfx") || lower.endsWith(".pinger-sfx.zip")
        }
    }
}
