/*
 * Packages the WebView sizing and stage-asset arguments as a function object, so that calling it
 * with a WebView forwards everything to specHtmlPadWebView.
 */
package com.galvidex.mobile.ui

import android.webkit.WebView

internal class SpecHtmlPadWebViewAction(
  private val availWpx: Int,
  private val availHpx: Int,
  private val gapPx: Int,
  private val stageSized: Boolean,
  private val stageAsset: String,
  private val marginPx: Int,
) : (WebView) -> Unit {
  override fun invoke(webView: WebView) =
    specHtmlPadWebView(availWpx, availHpx, gapPx, stageSized, stageAsset, marginPx, webView)
}
