/*
 * Installs skin and sound packs from zip archives built in memory, checks that they show up in
 * each codec's catalog and load back, and checks which archives each codec refuses and with which
 * exception type. The share-pack test instead round-trips a pack through SharePackCodec's JSON
 * string form. Archives come from the zip helper, so each case controls exactly which entries and
 * bytes are present.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Skin packs, sound packs and share packs: what installs, what is refused, what comes back. */
@RunWith(RobolectricTestRunner::class)
class PackCodecsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Writes each name and byte array as one zip entry, in order, and closes the stream before
     * taking the bytes so the archive's central directory is written.
     */
    private fun zip(vararg files: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z -> files.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() } }
        return out.toByteArray()
    }

    /**
     * One slot for TOP; l, t, w and h are the slot's rectangle, the same fields LayoutSlot
     * carries.
     */
    private val skinLayout = """{"slots":[{"controlId":"TOP","l":10,"t":10,"w":20,"h":10}]}"""

    @Test
    fun skinPackInstallsAndListsAndOneWithoutManifestIsRefused() {
        val codec = SkinPackCodec(context)
        // Every entry sits under a my-skin/ folder, so install accepts a pack whose files are
        // inside one top-level directory.
        val pack = zip(
            "my-skin/manifest.json" to """{"format":"pinger-skin","formatVersion":1,"id":"test.skin","name":"Test Skin"}""".toByteArray(),
            "my-skin/stage.html" to "<div class=\"stage\"><div class=\"node\" title=\"TOP\"></div></div>".toByteArray(),
            "my-skin/layout.json" to skinLayout.toByteArray(),
        )
        val installed = codec.install(pack.inputStream())
        assertEquals("test.skin", installed.record.id)
        assertTrue(codec.catalog().items.any { it.id == "test.skin" && it.name == "Test Skin" })
        // The layout loaded by id holds exactly the single TOP slot written above.
        assertEquals(ControlId.TOP, codec.loadLayout("test.skin")!!.slots.single().controlId)

        val noManifest = zip("stage.html" to "<div></div>".toByteArray(), "layout.json" to skinLayout.toByteArray())
        // Without manifest.json the install throws MissingFile.
        assertThrows(SkinPackException.MissingFile::class.java) { codec.install(noManifest.inputStream()) }
        val scripted = zip(
            "manifest.json" to """{"format":"pinger-skin","formatVersion":1,"id":"bad","name":"Bad"}""".toByteArray(),
            "stage.html" to "<script>alert(1)</script>".toByteArray(),
            "layout.json" to skinLayout.toByteArray(),
        )
        // A script element in stage.html is refused as UnsafeContent, even with a valid manifest
        // and layout.
        assertThrows(SkinPackException.UnsafeContent::class.java) { codec.install(scripted.inputStream()) }
    }

    @Test
    fun soundPackInstallsAndLoadsItsSamplesAndABadManifestIsRefused() {
        val codec = SfxPackCodec(context)
        // A mono 22050 Hz sample of 200 PCM bytes; at two bytes per 16-bit frame that is 100
        // frames, the count checked below.
        val tick = PsndCodec.encode(PsndCodec.Sample(1, 22050, ByteArray(200) { it.toByte() }))
        val manifest = """{"format":"pinger-sfx","formatVersion":1,"id":"test.clicks","name":"Test Clicks"}"""
        codec.install(zip("manifest.json" to manifest.toByteArray(), "samples/key_tap.psnd" to tick, "samples/scroll_tick.psnd" to tick).inputStream())
        // assertNotNull fails the test if the pack does not load; the pack is then loaded again
        // for the checks.
        val loaded = assertNotNull(codec.loadPack("test.clicks")).let { codec.loadPack("test.clicks")!! }
        assertEquals("Test Clicks", loaded.name)
        assertEquals(100, loaded.keyTap.frameCount)
        assertTrue(codec.catalog().items.any { it.id == "test.clicks" })
        // The default built-in pack loads from the app's assets, not from the installed packs.
        assertEquals("MX Brown", codec.loadBuiltinFromAssets(SfxPackCodec.DEFAULT_BUILTIN_ID)!!.name)

        val wrongFormat = manifest.replace("pinger-sfx", "other")
        // Changing the manifest's format string is refused as InvalidFormat.
        assertThrows(SfxPackException.InvalidFormat::class.java) {
            codec.install(zip("manifest.json" to wrongFormat.toByteArray(), "samples/key_tap.psnd" to tick, "samples/scroll_tick.psnd" to tick).inputStream())
        }
        val builtinId = manifest.replace("test.clicks", "builtin.mx-brown")
        // A manifest id starting with builtin. is refused as Validation, though the rest of the
        // archive is the same.
        assertThrows(SfxPackException.Validation::class.java) {
            codec.install(zip("manifest.json" to builtinId.toByteArray(), "samples/key_tap.psnd" to tick, "samples/scroll_tick.psnd" to tick).inputStream())
        }
    }

    @Test
    fun sharePackSurvivesJsonAndAnUnknownFileIsRefused() {
        val preset = BuiltinPresets.photoshopWindows()
        val pack = SharePackCodec.build(DefaultLayout.phone(), preset)
        // encode produces the JSON string and decode returns a Result; getOrThrow fails the test
        // on a decode failure.
        val back = SharePackCodec.decode(SharePackCodec.encode(pack)).getOrThrow()
        assertEquals(pack, back)
        assertEquals(preset.bindings, back.preset!!.bindings)
        // The decoded pack equals the built one and keeps the bindings, yet its preset id differs
        // from the source preset's, so build gives the shared preset an id of its own.
        assertTrue(back.preset!!.id != preset.id)
        // A JSON object with another format value decodes to a failure rather than throwing.
        assertTrue(SharePackCodec.decode("""{"format":"something-else"}""").isFailure)
    }
}
