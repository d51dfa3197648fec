/*
 * Adapts the pad's lifecycle handling to a LifecycleEventObserver so it can be registered on a
 * LifecycleOwner. The constructor captures the sizing flags, available pixels and stage geometry
 * as fixed values, along with State holders for slots, labels, sources and caption painting. Each
 * event is forwarded, together with its source and everything captured, to
 * specHtmlPadLifecycleStateChanged.
 */
package com.galvidex.mobile.ui

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot

internal class SpecHtmlPadLifecycleObserver(
  private val dirtyState: State<Boolean>,
  private val stageSized: Boolean,
  private val surfaceVisible: Boolean,
  private val availWpx: Int,
  private val availHpx: Int,
  private val motionBridge: SpecHtmlMotionBridge,
  private val bodyCssW: Float,
  private val bodyCssH: Float,
  private val stageLeftCss: Float,
  private val stageTopCss: Float,
  private val latestSlots: State<List<LayoutSlot>>,
  private val latestDefaults: State<List<LayoutSlot>>,
  private val latestLabels: State<Map<ControlId, String>>,
  private val latestSynonyms: State<Map<String, String>>,
  private val latestExtraSources: State<Map<ControlId, ControlId>>,
  private val paintCaptions: State<() -> Unit>,
) : LifecycleEventObserver {
  /**
   * No events are filtered here; choosing which events matter is left to the delegate.
   */
  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) =
    specHtmlPadLifecycleStateChanged(
      dirtyState, stageSized, surfaceVisible, availWpx, availHpx, motionBridge,
      bodyCssW, bodyCssH, stageLeftCss, stageTopCss,
      latestSlots, latestDefaults, latestLabels, latestSynonyms, latestExtraSources, paintCaptions,
      source, event,
    )
}
