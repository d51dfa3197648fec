package com.galvidex.mobile.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State

/** Calls [latestReady] with the WebView each time a page finishes loading. */
internal class ReadyWebViewClient(
	private val latestReady: State<(WebView) -> Unit>,
) : WebViewClient() {
	override fun onPageFinished(view: WebView, finishedUrl: String?) {
		// The callback is read on each page load, so a replaced callback applies without a new
		// client.
		latestReady.value(view)
	}
}
