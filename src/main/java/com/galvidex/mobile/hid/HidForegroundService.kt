package com.galvidex.mobile.hid
// TEMPORARY compile stub (not committed)
object HidForegroundService { fun startIfNeeded(a: android.app.Application) {}; fun stop(a: android.app.Application) {} }
