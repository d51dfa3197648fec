/*
 * Round-trips a stereo 44100 Hz sample through PsndCodec: encoding adds a 20-byte header to the
 * 400 PCM bytes, and at 4 bytes per stereo 16-bit frame that is 100 frames. Overwriting the first
 * byte is refused as InvalidFormat.
 */
package com.galvidex.mobile.preset

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PsndCodecTest {
    @Test
    fun sampleSurvivesEncodeAndDecodeAndBadMagicIsRefused() {
        val pcm = ByteArray(400) { (it * 7).toByte() }
        val sample = PsndCodec.Sample(channels = 2, sampleRate = 44100, pcm16le = pcm)
        val bytes = PsndCodec.encode(sample)
        assertEquals(20 + 400, bytes.size)
        assertEquals(sample, PsndCodec.decode(bytes))
        assertEquals(100, PsndCodec.decode(bytes).frameCount)

        bytes[0] = 'X'.code.toByte()
        assertThrows(SfxPackException.InvalidFormat::class.java) { PsndCodec.decode(bytes) }
    }
}
