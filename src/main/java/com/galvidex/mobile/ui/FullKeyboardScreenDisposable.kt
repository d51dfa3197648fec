package com.galvidex.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

// Releases all held keys when the screen leaves composition.
class FullKeyboardScreenDisposable(
	private val onReleaseAll: () -> Unit,
) : DisposableEffectResult {
	/**
	 * Called when the effect leaves composition or restarts, so no key stays held.
	 */
	override fun dispose() {
		onReleaseAll()
	}
}
