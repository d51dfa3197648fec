package com.galvidex.mobile.ui

/**
 * URL 与 token 的组合。
 */
internal data class SpecStageTag(val url: String, val token: Int)
