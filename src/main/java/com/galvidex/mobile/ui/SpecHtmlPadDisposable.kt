/*
 * Undoes a pad's setup when its Compose effect is disposed: it stops observing the lifecycle,
 * releases every held finger through the latest callback, then detaches the motion bridge.
 */
package com.galvidex.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class SpecHtmlPadDisposable(
	private val lifecycleOwner: LifecycleOwner,
	private val observer: LifecycleEventObserver,
	private val releaseAllFingers: State<() -> Unit>,
	private val motionBridge: SpecHtmlMotionBridge,
) : DisposableEffectResult {
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
		releaseAllFingers.value()
		motionBridge.detach()
	}
}
