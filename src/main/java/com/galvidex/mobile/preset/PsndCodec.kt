/*
 * Encodes and decodes single-sound .psnd data: a 20-byte big-endian header followed by PCM16 bytes
 * that are copied unchanged. encode checks the Sample with require, which throws
 * IllegalArgumentException, then writes through a DataOutputStream. decode reads the header fields
 * in order through a DataInputStream, throwing InvalidFormat at the first bad field, then reads
 * exactly frameCount × channels × 2 bytes; any bytes after that are ignored. The file helpers wrap
 * these two methods.
 */
package com.galvidex.mobile.preset

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteOrder

/**
 * `.psnd` v1 单音效二进制格式编解码。
 *
 * 文件布局（头部字段大端，PCM 数据小端）：
 * 偏移数据类型说明
 * 0       8字节    MAGIC ASCII "PINGERFX"
 * 8       u16      version = 1
 * 10      u16      channels (1=mono / 2=stereo)
 * 12      u32      sampleRate（8000..96000）
 * 16      u32      frameCount
 * 20      Byte[]   PCM16LE，长度 = frameCount * channels * 2
 *
 * 仅支持未压缩 PCM。
 */
object PsndCodec {

    /** 8 字节 ASCII magic */
    const val MAGIC: String = "PINGERFX"

    /** 当前格式版本 */
    const val VERSION: Int = 1

    /** 扩展名 */
    const val EXT: String = ".psnd"

    /**
     * 解码结果。
     *
     * @property pcm16le 小端 PCM16 交错（channels × frameCount × 2 字节）
     */
    data class Sample(
        val channels: Int,
        val sampleRate: Int,
        val pcm16le: ByteArray,
    ) {
        /** 帧数；与 `pcm16le.size / (channels * 2)` 等价 */
        val frameCount: Int get() = if (channels <= 0) 0 else pcm16le.size / (channels * 2)

        /**
         * Compares the array by content, because data class equality would compare ByteArray by
         * reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Sample) return false
            return channels == other.channels &&
                sampleRate == other.sampleRate &&
                pcm16le.contentEquals(other.pcm16le)
        }

        /**
         * Mixes the same three fields that equals compares, so equal samples hash equally.
         */
        override fun hashCode(): Int {
            var h = channels
            h = h * 31 + sampleRate
            h = h * 31 + pcm16le.contentHashCode()
            return h
        }
    }

    /** 把 [sample] 编成字节数组；不写到文件 */
    @Throws(IOException::class)
    fun encode(sample: Sample): ByteArray {
        require(sample.channels in 1..2) { "channels must be 1 or 2" }
        require(sample.sampleRate in 8000..96000) { "sampleRate out of range" }
        // Ensures frameCount is exact: 10 bytes of stereo data fail, since 10 % 4 = 2.
        require(sample.pcm16le.size % (sample.channels * 2) == 0) {
            "pcm size must be multiple of frame bytes"
        }
        // The lower bound rejects empty PCM; the upper bound matches the limit decode enforces.
        require(sample.frameCount in 1..480000) { "frameCount out of range" }
        val baos = ByteArrayOutputStream()
        DataOutputStream(baos).use { o ->
            val magicBytes = MAGIC.toByteArray(Charsets.US_ASCII)
            require(magicBytes.size == 8) { "MAGIC must be 8 bytes" }
            o.write(magicBytes)
            // DataOutputStream writes shorts and ints big-endian, giving 8 + 2 + 2 + 4 + 4 = 20
            // header bytes.
            o.writeShort(VERSION)
            o.writeShort(sample.channels)
            o.writeInt(sample.sampleRate)
            o.writeInt(sample.frameCount)
            // The bytes are written as given; the caller supplies little-endian data.
            o.write(sample.pcm16le)
        }
        return baos.toByteArray()
    }

    /**
     * 解码 [bytes]。
     *
     * @throws SfxPackException.InvalidFormat 格式约束不满足（magic / version / 范围）
     * @throws IOException 数据不完整等读取错误
     */
    @Throws(SfxPackException.InvalidFormat::class, IOException::class)
    fun decode(bytes: ByteArray): Sample = decode(bytes.inputStream())

    /** 流重载：从 [input] 读取并解码；结束后关闭 input */
    @Throws(SfxPackException.InvalidFormat::class, IOException::class)
    fun decode(input: InputStream): Sample = DataInputStream(input).use { di ->
        val magic = ByteArray(8).also { di.readFully(it) }
        if (String(magic, Charsets.US_ASCII) != MAGIC) {
            throw SfxPackException.InvalidFormat("不是 .psnd（魔数错误）")
        }
        val version = di.readUnsignedShort()
        // Any version from 1 up to VERSION is accepted.
        if (version !in 1..VERSION) {
            throw SfxPackException.InvalidFormat("不支持的 .psnd version=$version")
        }
        val channels = di.readUnsignedShort()
        if (channels !in 1..2) {
            throw SfxPackException.InvalidFormat("非法 channels=$channels")
        }
        // readInt is signed, so a value of 2^31 or more reads as negative and fails the range
        // check.
        val sampleRate = di.readInt()
        if (sampleRate !in 8000..96000) {
            throw SfxPackException.InvalidFormat("非法 sampleRate=$sampleRate")
        }
        val frameCount = di.readInt()
        if (frameCount <= 0 || frameCount > 480000) {  // 上限避免坏文件申请过大内存
            throw SfxPackException.InvalidFormat("非法 frameCount=$frameCount")
        }
        // At the limits this is 480000 × 2 × 2 = 1,920,000 bytes, well within Int range.
        val pcmSize = frameCount * channels * 2
        // readFully throws EOFException, an IOException, when the input ends before pcmSize bytes.
        val pcm = ByteArray(pcmSize).also { di.readFully(it) }
        // 仅比较本机字节序，结果未使用；不发生字节序转换
        @Suppress("KotlinConstantConditions")
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) Unit
        Sample(channels = channels, sampleRate = sampleRate, pcm16le = pcm)
    }

    /**
     * 读取整个 [file] 后解码。
     */
    @Throws(SfxPackException.InvalidFormat::class, IOException::class)
    fun decodeFile(file: File): Sample = decode(file.readBytes())

    /** 把 [sample] 写到 [file]（父目录自动 mkdirs；覆盖已有文件） */
    @Throws(IOException::class)
    fun writeFile(file: File, sample: Sample) {
        // The result of mkdirs is ignored; a failure surfaces as an IOException from writeBytes.
        file.parentFile?.mkdirs()
        file.writeBytes(encode(sample))
    }
}
