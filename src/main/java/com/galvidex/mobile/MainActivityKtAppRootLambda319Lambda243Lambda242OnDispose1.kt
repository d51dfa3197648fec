package com.galvidex.mobile

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

// Restores sensor landscape orientation when the effect leaves composition.
class MainActivityKtAppRootLambda319Lambda243Lambda242OnDispose1(
    val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Sets sensor landscape whatever the orientation was before; does nothing when activity is
        // null.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
