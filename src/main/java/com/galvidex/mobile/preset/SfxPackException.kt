/*
 * Sealed hierarchy lets callers match all five failure kinds exhaustively; TooLarge reports its
 * limit in whole MiB through integer division.
 */
package com.galvidex.mobile.preset

/**
 * 音效包异常基类。
 */
sealed class SfxPackException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class TooLarge(maxBytes: Long) : SfxPackException("音效包过大（上限 ${maxBytes / 1024 / 1024}MB）")
    class MissingFile(file: String) : SfxPackException("缺少文件: $file")
    class Validation(message: String) : SfxPackException(message)
    class UnsafeContent(message: String) : SfxPackException(message)
    class InvalidFormat(message: String) : SfxPackException(message)
}
