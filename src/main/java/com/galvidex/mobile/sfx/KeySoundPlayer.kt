/*
 * Turns an SFX pack's PCM samples into WAV files in the app cache, loads them into a SoundPool and
 * plays them by role name for key and scroll events. setPack clears earlier sounds and files, then
 * writes and loads each sample. The load-complete listener moves a sound from pendingRoles to
 * readyIds only on success, so play calls made before loading finishes log a warning and stay
 * silent. The play methods read the volatile enabled, pack and volume fields plus readyIds.
 * release frees the pool, so it must be the last call.
 */
package com.galvidex.mobile.sfx

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log
import com.galvidex.mobile.hid.OemHidProfile
import com.galvidex.mobile.preset.LoadedSfxPack
import com.galvidex.mobile.preset.PsndCodec
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Plays decoded P-SND clips via [SoundPool] (decode once on [setPack], no decode on keydown).
 *
 * Preset SFX default to **always on**.
 */
class KeySoundPlayer(context: Context) {
    private val appContext = context.applicationContext

    @Volatile
    var enabled: Boolean = true

    @Volatile
    var volume: Float = 0.70f

    @Volatile
    private var pack: LoadedSfxPack? = null

    /** Time of the last scroll tick; ticks are spaced by the device haptic clock interval, at least 18 ms. */
    private val lastClockMs = AtomicLong(0)

    /**
     * Holds only sounds whose load has completed successfully. pendingRoles holds sounds that were
     * submitted but are not yet done. pendingCount is read only in log messages.
     */
    private val readyIds = ConcurrentHashMap<String, Int>() // role -> soundId
    private val pendingRoles = ConcurrentHashMap<Int, String>() // soundId -> role
    private val pendingCount = AtomicInteger(0)

    /**
     * unloadAll deletes every file in this directory, not just those of the current pack.
     */
    private val cacheDir: File = File(appContext.cacheDir, "sfx-wav").apply { mkdirs() }

    private val pool: SoundPool =
        SoundPool
            .Builder()
            .setMaxStreams(6)
            .setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            ).build()
            .also { sp ->
                sp.setOnLoadCompleteListener { _, soundId, status ->
                    val role = pendingRoles.remove(soundId)
                    // Clamped at zero because unloadAll resets the count while a callback for an
                    // earlier load can still arrive.
                    pendingCount.updateAndGet { c -> (c - 1).coerceAtLeast(0) }
                    // A callback for an id that unloadAll already removed finds no role, so it is
                    // logged as a failure rather than marked ready.
                    if (status == 0 && role != null) {
                        readyIds[role] = soundId
                        Log.i("PingerSfx", "SFX ready role=$role id=$soundId")
                    } else {
                        Log.e("PingerSfx", "SoundPool load failed status=$status role=$role id=$soundId")
                    }
                }
            }

    fun setPack(loaded: LoadedSfxPack?) {
        // Assigned before loading because loadRole takes the file name from pack?.id.
        pack = loaded
        unloadAll()
        if (loaded == null) return
        try {
            // Tap and tick are always loaded; down and up are optional, and playKeyDown falls back
            // to tap when down is missing.
            loadRole("tap", loaded.keyTap)
            loadRole("tick", loaded.scrollTick)
            loaded.keyDown?.let { loadRole("down", it) }
            loaded.keyUp?.let { loadRole("up", it) }
            Log.i("PingerSfx", "Loading sfx pack ${loaded.id}, pending=${pendingCount.get()}")
        } catch (t: Throwable) {
            Log.e("PingerSfx", "Failed to decode/load sfx pack ${loaded.id}", t)
            pack = null
            unloadAll()
        }
    }

    fun playKeyDown() {
        if (!enabled || pack == null) return
        val role = if (readyIds.containsKey("down")) "down" else "tap"
        playRole(role)
    }

    fun playKeyUp() {
        // Unlike key down, there is no fallback here: a pack without an up sample plays nothing on
        // release.
        if (!enabled || pack == null || !readyIds.containsKey("up")) return
        playRole("up")
    }

    fun playKeyTap() {
        if (!enabled || pack == null) return
        playRole("tap")
    }

    fun playScrollTick() {
        if (!enabled || pack == null) return
        // If the profile returns 10, the interval becomes 18, so a call 12 ms after the last tick
        // is dropped.
        val minIv = OemHidProfile.hapticClockMinIntervalMs().coerceAtLeast(18L)
        val now = SystemClock.elapsedRealtime()
        if (now - lastClockMs.get() < minIv) return
        lastClockMs.set(now)
        playRole("tick")
    }

    /** Plays a tap even while disabled, for previewing. */
    fun testTap() {
        val was = enabled
        enabled = true
        playKeyTap()
        enabled = was
    }

    fun testTick() {
        val was = enabled
        enabled = true
        // Clearing the last tick time keeps the preview from being throttled by a recent real
        // tick.
        lastClockMs.set(0)
        playScrollTick()
        enabled = was
    }

    fun release() {
        unloadAll()
        pool.release()
        pack = null
    }

    private fun playRole(role: String) {
        val sid = readyIds[role] ?: run {
            Log.w("PingerSfx", "SFX not ready role=$role pending=${pendingCount.get()} keys=${readyIds.keys}")
            return
        }
        val v = volume.coerceIn(0f, 1f)
        // Near-zero volume skips the play call entirely.
        if (v <= 0.001f) return
        // Priority 1, no loop, normal rate; a stream id of 0 means SoundPool did not start
        // playback.
        val streamId = pool.play(sid, v, v, 1, 0, 1f)
        if (streamId == 0) {
            Log.w("PingerSfx", "SoundPool.play returned 0 for role=$role id=$sid")
        }
    }

    private fun loadRole(role: String, sample: PsndCodec.Sample) {
        val packId = pack?.id ?: "pack"
        // The name is pack id plus role, or "pack" plus role when no pack is set.
        val file = File(cacheDir, "$packId-$role.wav")
        file.writeBytes(pcmToWav(sample))
        pendingCount.incrementAndGet()
        val soundId = pool.load(file.absolutePath, 1)
        if (soundId == 0) {
            pendingCount.updateAndGet { c -> (c - 1).coerceAtLeast(0) }
            Log.e("PingerSfx", "SoundPool.load returned 0 for $role")
        } else {
            pendingRoles[soundId] = role
        }
    }

    private fun unloadAll() {
        readyIds.values.forEach { id ->
            runCatching { pool.unload(id) }
        }
        // Sounds still loading are unloaded too, so their late callbacks find no pending role.
        pendingRoles.keys.forEach { id -> runCatching { pool.unload(id) } }
        readyIds.clear()
        pendingRoles.clear()
        pendingCount.set(0)
        cacheDir.listFiles()?.forEach { f ->
            runCatching { f.delete() }
        }
    }

    companion object {
        /**
         * Builds a 44-byte PCM WAV header followed by the raw data. Example: 16-bit mono at 44100
         * Hz gives byteRate 88200, block align 2, and RIFF size 36 + dataLen.
         */
        fun pcmToWav(sample: PsndCodec.Sample): ByteArray {
            val pcm = sample.pcm16le
            val channels = sample.channels
            val rate = sample.sampleRate
            val dataLen = pcm.size
            val byteRate = rate * channels * 2
            val out = ByteArrayOutputStream(44 + dataLen)
            DataOutputStream(out).use { d ->
                d.writeBytes("RIFF")
                writeIntLE(d, 36 + dataLen)
                d.writeBytes("WAVE")
                d.writeBytes("fmt ")
                writeIntLE(d, 16)
                writeShortLE(d, 1)
                writeShortLE(d, channels)
                writeIntLE(d, rate)
                writeIntLE(d, byteRate)
                writeShortLE(d, channels * 2)
                writeShortLE(d, 16)
                d.writeBytes("data")
                writeIntLE(d, dataLen)
                d.write(pcm)
            }
            return out.toByteArray()
        }

        /**
         * Written byte by byte because DataOutputStream.writeInt is big-endian, but WAV fields are
         * little-endian.
         */
        private fun writeIntLE(out: DataOutputStream, v: Int) {
            out.write(v and 0xff)
            out.write((v shr 8) and 0xff)
            out.write((v shr 16) and 0xff)
            out.write((v shr 24) and 0xff)
        }

        private fun writeShortLE(out: DataOutputStream, v: Int) {
            out.write(v and 0xff)
            out.write((v shr 8) and 0xff)
        }
    }
}
