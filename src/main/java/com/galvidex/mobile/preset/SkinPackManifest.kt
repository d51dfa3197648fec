package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * Skin pack 的 manifest。
 *
 * - [format] 默认为 "pinger-skin"
 * - [baseAspect] 皮肤基准坐标系，默认 "19.5:9"
 * - [productId] 可为 null
 */
@Serializable
data class SkinPackManifest(
    val format: String = FORMAT,
    val formatVersion: Int = CURRENT_FORMAT_VERSION,
    val id: String,
    val name: String,
    val author: String = "",
    val description: String = "",
    val baseAspect: String = "19.5:9",
    val canvas: SkinCanvas = SkinCanvas(),
    val minAppVersion: Int = 1,
    val panelTokens: SkinPanelTokens = SkinPanelTokens(),
    val productId: String? = null,
) {
    companion object {
        /**
         * A manifest omitting format decodes with this value.
         */
        const val FORMAT = "pinger-skin"
        /**
         * A manifest omitting formatVersion decodes as version 1, within
         * MAX_SUPPORTED_FORMAT_VERSION.
         */
        const val CURRENT_FORMAT_VERSION = 1

        /** 可解析的最高 schema 版本。当前只有 v1。 */
        const val MAX_SUPPORTED_FORMAT_VERSION = 1
    }
}
