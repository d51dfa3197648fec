package com.galvidex.mobile.hid

import com.galvidex.mobile.DebugAgentLog

/** Debug events of the Bluetooth HID path, handed on to [DebugAgentLog]. */
object HidDebugLog {
    fun log(
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        runId: String = "pre-fix",
    ) = DebugAgentLog.log(hypothesisId, location, message, data, runId)
}
