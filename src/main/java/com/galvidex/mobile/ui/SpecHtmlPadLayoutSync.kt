/*
 * Runs one layout-sync pass for an HTML pad through SpecHtmlMotionBridge and picks one of three
 * outcomes: a hard sync, a soft reload signalled by bumping softReloadTokenState, or a plain slot
 * and label push. The caller owns the MutableState values, and they carry memory between passes:
 * the previous extra signature, the previous reload epoch, whether the surface was visible, and a
 * dirty flag raised while hidden. Each pass stores the new signature and epoch before it decides
 * anything, so a given change is seen by one pass only. The latest* State holders are read at call
 * time, while the plain slot, label and source parameters are used only by the interactive push.
 */
package com.galvidex.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import kotlinx.coroutines.delay

internal suspend fun specHtmlPadLayoutSync(
  stageSized: Boolean,
  extraSig: String,
  stageReloadEpoch: String,
  surfaceVisible: Boolean,
  buriedLayoutDirtyState: MutableState<Boolean>,
  motionBridge: SpecHtmlMotionBridge,
  bodyCssW: Float,
  bodyCssH: Float,
  stageLeftCss: Float,
  stageTopCss: Float,
  motions: Map<ControlId, SpecMotion>,
  interactive: Boolean,
  latestSlots: State<List<LayoutSlot>>,
  latestDefaults: State<List<LayoutSlot>>,
  latestLabels: State<Map<ControlId, String>>,
  latestSynonyms: State<Map<String, String>>,
  latestExtraSources: State<Map<ControlId, ControlId>>,
  paintCaptions: State<() -> Unit>,
  slots: List<LayoutSlot>,
  defaultSlots: List<LayoutSlot>,
  labelMap: Map<ControlId, String>,
  synonymMap: Map<String, String>,
  extraSources: Map<ControlId, ControlId>,
  prevExtraSigState: MutableState<String?>,
  prevReloadEpochState: MutableState<String?>,
  wasSurfaceVisibleState: MutableState<Boolean>,
  softReloadTokenState: MutableState<Int>,
) {
      // An unsized stage leaves every state untouched, so the signature and epoch comparison waits
      // for the first sized pass.
      if (!stageSized) return
      val prevUsed = prevExtraSigState.value
      // A null previous signature yields an empty set, so the first pass never counts as a change;
      // for example "a,,b" becomes {a, b}.
      val prevSet = prevUsed?.split(',')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
      val currSet = extraSig.split(',').filter { it.isNotEmpty() }.toSet()
      // The extra-source signature differs from the previous pass.
      val sigChanged = prevUsed != null && prevUsed != extraSig
      // Example: a previous "a,b" and a current "" make this true.
      val usedBecameEmpty = prevSet.isNotEmpty() && currSet.isEmpty()
      // Some previously used entry is no longer in use.
      val usedSetChanged =
        usedBecameEmpty || (prevSet.any { it !in currSet })
      // The reload epoch moved on; the "edited" epoch never counts.
      val epochEvaluated =
        stageReloadEpoch != "edited" &&
          prevReloadEpochState.value != null &&
          prevReloadEpochState.value != stageReloadEpoch
      val accessChanged = usedBecameEmpty || epochEvaluated || usedSetChanged
      // The baseline advances even when hidden, so a change seen while hidden is not compared
      // again; the dirty flag stands in for it.
      prevReloadEpochState.value = stageReloadEpoch
      prevExtraSigState.value = extraSig
      if (!surfaceVisible) {
        buriedLayoutDirtyState.value = true
        wasSurfaceVisibleState.value = false
        return
      }
      // Either a hidden previous pass or a dirty flag that is still set sends this pass down the
      // reveal path.
      val becameVisible = !wasSurfaceVisibleState.value || buriedLayoutDirtyState.value
      wasSurfaceVisibleState.value = true

      motionBridge.applyStageShell(bodyCssW, bodyCssH, stageLeftCss, stageTopCss)
      motionBridge.ensureSeed(motions)

      if (becameVisible) {
        // Back from hidden or dirty: interactive pads get a soft reload,
        // otherwise the pads are hard-synced right away.
        buriedLayoutDirtyState.value = true
        if (!interactive) {
          motionBridge.hardSyncAfterReset(
            latestSlots.value,
            latestDefaults.value,
          )
          motionBridge.applyLabels(
            latestLabels.value,
            latestSynonyms.value,
            latestExtraSources.value,
          )
          paintCaptions.value()
          buriedLayoutDirtyState.value = false
        } else {
          // Bumping the counter gives any reader of softReloadTokenState a new value to react to.
          softReloadTokenState.value += 1
        }
        return
      }

      // Example: a previous "a,b" and a current "a,b,c" give sigChanged true but remove no entry,
      // so accessChanged is false; an interactive pad falls through to the plain push, and a
      // non-interactive one is hard-synced.
      if (accessChanged || (sigChanged && !interactive)) {
        // Neither an emptied set nor a new epoch: a hard sync is enough.
        if (!usedBecameEmpty && !epochEvaluated) {
          motionBridge.hardSyncAfterReset(
            latestSlots.value,
            latestDefaults.value,
          )
          motionBridge.applyLabels(
            latestLabels.value,
            latestSynonyms.value,
            latestExtraSources.value,
          )
          paintCaptions.value()
          buriedLayoutDirtyState.value = false
          return
        }
        // An emptied set or a new epoch always ends in a soft reload, whether or not the pad is
        // interactive.
        softReloadTokenState.value += 1
        buriedLayoutDirtyState.value = false
        return
      }

      // Non-interactive: push the layout now and again after a short delay.
      if (interactive) {
        // The interactive push uses the snapshot parameters and the bridge's default animate
        // setting.
        motionBridge.applySlotLayouts(slots, defaultSlots)
        motionBridge.applyLabels(labelMap, synonymMap, extraSources)
        paintCaptions.value()
      } else {
        motionBridge.applySlotLayouts(
          latestSlots.value,
          latestDefaults.value,
          animate = false,
        )
        motionBridge.applyLabels(
          latestLabels.value,
          latestSynonyms.value,
          latestExtraSources.value,
        )
        paintCaptions.value()
        // The latest values are read again after the 64 ms wait, so the animated pass picks up any
        // change made during it.
        delay(64)
        motionBridge.applySlotLayouts(
          latestSlots.value,
          latestDefaults.value,
          animate = true,
        )
        motionBridge.applyLabels(
          latestLabels.value,
          latestSynonyms.value,
          latestExtraSources.value,
        )
        paintCaptions.value()
  }
}
