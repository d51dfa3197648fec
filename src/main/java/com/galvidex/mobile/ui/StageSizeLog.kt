/*
 * Writes one debug log entry that records the stage's available size, its sized and visible flags,
 * its origin and the tail of the stage asset name, tagged for the layout-resume run.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.DebugAgentLog

internal fun logStageSize(
  availWpx: Int,
  availHpx: Int,
  stageSized: Boolean,
  surfaceVisible: Boolean,
  stageAsset: String,
  originX: Float,
  originY: Float,
) {
  DebugAgentLog.log(
    hypothesisId = "W1",
    location = "SpecHtmlPad.size",
    message = "stage-size",
    data = mapOf(
      "w" to availWpx,
      "h" to availHpx,
      "sized" to stageSized,
      "visible" to surfaceVisible,
      "stage" to stageAsset.takeLast(40),
      "originX" to originX,
      "originY" to originY,
    ),
    runId = "layout-resume",
  )
}
