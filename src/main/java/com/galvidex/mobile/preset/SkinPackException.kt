/*
 * A sealed exception hierarchy lets callers match every skin pack failure kind exhaustively; each
 * subclass builds its message from a byte limit, a file name or given text.
 */
package com.galvidex.mobile.preset

/**
 * Skin pack 解析/校验/安装异常。
 */
sealed class SkinPackException(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    /**
     * The limit is shown in whole megabytes by integer division, so 5242880 gives 5 and anything
     * under 1048576 gives 0.
     */
    class TooLarge(maxBytes: Long) :
        SkinPackException("皮肤包过大（上限 ${maxBytes / (1024 * 1024)}MB）")

    class UnsafeContent(message: String) : SkinPackException(message)

    class InvalidFormat(message: String) : SkinPackException(message)

    class MissingFile(file: String) :
        SkinPackException("缺少文件: $file")

    class Validation(message: String) : SkinPackException(message)
}
