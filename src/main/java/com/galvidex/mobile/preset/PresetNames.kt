package com.galvidex.mobile.preset

/**
 * 预设名字归一化（Preset.name 约束）。
 *  - trim + Unicode 感知截断（60 codepoint）
 *  - 空 / blank → null（由调用方用 [DEFAULT_NEW] 等兜底）
 *
 * 设计要点：
 *  - 不变量：长度 ≤ 60 codepoint（不含 emoji surrogate pair 拆裂）
 */
object PresetNames {
    /** 字符上限（codepoint）。 */
    const val MAX_LENGTH = 60

    /** 默认新预设名（编辑器「+ 新建预设」/ 默认命名兜底）。 */
    const val DEFAULT_NEW = "新预设"

    /** 导入时的默认名（"导入预设"、"导入预设 2"…）。 */
    const val DEFAULT_IMPORT = "导入预设"

    /** 计算 codepoint 数（surrogate pair 按 1 算）。 */
    fun codePointLength(raw: String): Int = raw.codePointCount(0, raw.length)

    /**
     * 归一化：
     *  - null / 空白 → null
     *  - 否则 trim + clamp（surrogate-pair 安全）
     */
    fun sanitize(raw: String?): String? {
        // Trimming happens before the empty check, so whitespace-only input also yields null.
        val t = raw?.trim() ?: return null
        if (t.isEmpty()) return null
        return clamp(t)
    }

    /** 可作预设名：[sanitize] 后非空（空白名不可用）。 */
    fun isValid(raw: String): Boolean = sanitize(raw) != null

    /**
     * 非空兜底（空白 → [fallback]）+ clamp + trim。
     *
     * 默认兜底为 [PresetNames.DEFAULT_NEW]；导入时可传 [PresetNames.DEFAULT_IMPORT]。
     */
    fun sanitizeOrDefault(raw: String?, fallback: String = DEFAULT_NEW): String =
        sanitize(raw) ?: fallback

    /** 截断到 [MAX_LENGTH] 个 codepoint。surrogate-pair 安全。 */
    fun clamp(raw: String): String {
        if (codePointLength(raw) <= MAX_LENGTH) return raw
        // offsetByCodePoints returns a char index, so a surrogate pair stays whole. For example,
        // 61 emoji (122 chars) are cut at index 120.
        val end = raw.offsetByCodePoints(0, MAX_LENGTH)
        return raw.substring(0, end)
    }

    /**
     * 在 [existing] 中找唯一的名字（忽略大小写）：
     *  - 已唯一 → [base] 不变
     *  - 重名 → 后缀 " 2"、" 3"…递增（clamp 到 [MAX_LENGTH]）
     */
    fun uniqueName(base: String, existing: Collection<String>): String {
        val cleanBase = sanitizeOrDefault(base, DEFAULT_NEW)
        // Both sides are lowercased, so "Preset" and "preset" count as the same name.
        val taken = existing.map { it.lowercase() }.toSet()
        if (cleanBase.lowercase() !in taken) return cleanBase
        // Numbering starts at 2 because the unsuffixed name counts as the first.
        var n = 2
        while (true) {
            val suffix = " $n"
            val room = MAX_LENGTH - codePointLength(suffix)
            val head = if (codePointLength(cleanBase) <= room) cleanBase
                else cleanBase.substring(0, cleanBase.offsetByCodePoints(0, room))
            val candidate = head + suffix
            if (candidate.lowercase() !in taken) return candidate
            n++
        }
    }
}
