package com.galvidex.mobile

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

// Restores sensor landscape orientation when the effect leaves composition.
class MainActivityKtAppRootLambda319Lambda272Lambda271OnDispose1(
    val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
