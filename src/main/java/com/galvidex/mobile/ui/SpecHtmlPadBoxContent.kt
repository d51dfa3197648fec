/*
 * Computes how the pad's stage is sized and placed inside the safe insets. It then mounts a stage
 * WebView, keeps the motion bridge in sync with layout, labels and captions, and overlays pointer
 * tracking on the frame. The constructor takes both plain snapshots and State holders: the
 * snapshots key the effects, while long-lived callbacks read the State holders so they see current
 * values without restarting. Lifecycle events release fingers on pause, stop or dispose and
 * re-push stage state on resume. The WebView remounts when the pixel size, stage asset or reload
 * generation changes, and each mount re-attaches the bridge and replays layout.
 */
package com.galvidex.mobile.ui

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.sfx.KeySoundPlayer
import com.galvidex.mobile.ui.insets.PadSafeInsets
import com.galvidex.mobile.ui.theme.BrandFrameSpec
import com.galvidex.mobile.ui.theme.computeBrandFrame

/**
 * Body of the pad's BoxWithConstraints: sizes the brand frame inside the safe insets, keeps the
 * stage WebView in sync with the layout and hosts the touch overlay over the frame.
 */
internal class SpecHtmlPadBoxContent(
    val padSafe: PadSafeInsets,
    val surfaceVisible: Boolean,
    val stageAsset: String,
    val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    val interactive: Boolean,
    val releaseAllFingers: State<() -> Unit>,
    val motionBridge: SpecHtmlMotionBridge,
    val latestSlots: State<List<LayoutSlot>>,
    val latestDefaults: State<List<LayoutSlot>>,
    val latestLabels: State<Map<ControlId, String>>,
    val latestSynonyms: State<Map<String, String>>,
    val latestExtraSources: State<Map<ControlId, ControlId>>,
    val paintCaptions: State<() -> Unit>,
    val slots: List<LayoutSlot>,
    val uiState: UiState,
    val defaultSlots: List<LayoutSlot>,
    val labelMap: Map<ControlId, String>,
    val synonymMap: Map<String, String>,
    val extraSources: Map<ControlId, ControlId>,
    val activeLabelTitles: Map<String, ControlId>,
    val activeIconTitles: Map<String, ControlId>,
    val iconMarkup: Map<ControlId, String>,
    val localeTag: String,
    val motions: Map<ControlId, SpecMotion>,
    val buriedLayoutDirtyState: MutableState<Boolean>,
    val activeFingerSessions: MutableMap<PointerId, FingerSession>,
    val latestDown: State<(ControlId) -> Unit>,
    val view: View,
    val keySoundPlayer: KeySoundPlayer?,
    val latestDelta: State<(ControlId, Int) -> Unit>,
    val latestMotions: State<Map<ControlId, SpecMotion>>,
    val latestUp: State<(ControlId) -> Unit>,
    val latestClick: State<(ControlId) -> Unit>,
) {
    /**
     * Called with the BoxWithConstraints scope so every size here derives from that box's maxWidth
     * and maxHeight.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Clamped to 1.dp so the frame computation never sees zero or negative space when insets
        // exceed the box.
        val safeW = (boxScope.maxWidth - padSafe.left - padSafe.right).coerceAtLeast(1.dp)
        val safeH = (boxScope.maxHeight - padSafe.top - padSafe.bottom).coerceAtLeast(1.dp)
        // Recomputed only when the safe area changes; its size and offsets place both the WebView
        // stage shell and the touch overlay.
        val frame = remember(safeW, safeH) {
            computeBrandFrame(
                safeW,
                safeH,
                BrandFrameSpec.aspect,
            )
        }
        // The frame offset is relative to the safe area, so the left and top insets are added to
        // get a position within the whole box.
        val stageInsetX = padSafe.left + frame.offsetX
        val stageInsetY = padSafe.top + frame.offsetY
        val density = LocalDensity.current
        val widthPx = with(density) { boxScope.maxWidth.roundToPx() }
        val heightPx = with(density) { boxScope.maxHeight.roundToPx() }
        // Below 32 px on either axis, no WebView is mounted and resume relayout is skipped.
        val hasSize = widthPx >= 32 && heightPx >= 32

        // Scale from the displayed frame to the 880x406 stage coordinate space.
        val displayFrameW = frame.size.width.value.coerceAtLeast(1f)
        // The 1f floor keeps the scale divisions below finite.
        val displayFrameH = frame.size.height.value.coerceAtLeast(1f)
        // Maps the whole box width into stage units, for example a 400dp box with a 352dp frame
        // gives 400 / 352 * 880 = 1000.
        val scaleX = boxScope.maxWidth.value / displayFrameW * 880f
        val scaleY = boxScope.maxHeight.value / displayFrameH * 406f
        // Expresses the inset in stage units with the same ratio, for example 24dp of inset over a
        // 352dp frame gives 60.
        val offsetScaleX = stageInsetX.value / displayFrameW * 880f
        val offsetScaleY = stageInsetY.value / displayFrameH * 406f
        // Logs only when the pixel size, visibility or stage asset changes, not on every
        // recomposition.
        androidx.compose.runtime.LaunchedEffect(
            widthPx,
            heightPx,
            surfaceVisible,
            stageAsset,
        ) {
            DebugAgentLog.log(
                "W1",
                "SpecHtmlPad.stageSize",
                "stage-size",
                mapOf(
                    "w" to widthPx,
                    "h" to heightPx,
                    "hasSize" to hasSize,
                    "surfaceVisible" to surfaceVisible,
                    "stage" to stageAsset,
                    "insetX" to stageInsetX.value,
                    "insetY" to stageInsetY.value,
                ),
                "stage-size",
            )
        }

        // The lifecycle observer below is not keyed on visibility or scale, so it reads these
        // updated holders to act on current values.
        val latestSurfaceVisible = androidx.compose.runtime.rememberUpdatedState(surfaceVisible)
        val latestStageShell = androidx.compose.runtime.rememberUpdatedState<() -> Unit>({
            motionBridge.applyStageShell(scaleX, scaleY, offsetScaleX, offsetScaleY)
        })
        androidx.compose.runtime.DisposableEffect(
            lifecycleOwner,
            interactive,
            hasSize,
        ) {
            // ON_PAUSE and ON_STOP drop every active finger so no control stays held while the
            // screen is away.
            val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                if (event == androidx.lifecycle.Lifecycle.Event.ON_STOP ||
                    event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE
                ) {
                    releaseAllFingers.value()
                }
                // Relayout runs only with a usable size and a visible surface, and it replays the
                // same sequence the WebView attach callback uses, without the seed.
                if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME && hasSize && latestSurfaceVisible.value) {
                    DebugAgentLog.log(
                        "W1",
                        "SpecHtmlPad.ON_RESUME",
                        "resume-relayout",
                        mapOf("w" to widthPx, "h" to heightPx),
                        "layout-resume",
                    )
                    // Re-apply stage scale/inset, layout, labels and captions on the same host after resume.
                    latestStageShell.value()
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
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer and releasing fingers here also happens whenever interactive,
            // hasSize or the owner changes, because those keys restart the effect.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                releaseAllFingers.value()
            }
        }

        val frameWidthPx = with(density) { frame.size.width.roundToPx() }
        // Font scale is the frame width as a percentage of 880, for example 1320 px gives 150 and
        // 80 px gives 9, which is raised to 10.
        val displayFontScale = remember(frameWidthPx) {
            (frameWidthPx / 880f * 100f).toInt().coerceIn(10, 500)
        }

        // Sorting makes the fingerprint depend only on which extra-slot controls are present, not
        // on their order in slots; an empty string means there are none.
        val extraLayoutFingerprint = remember(slots) {
            slots
                .filter { it.controlId in ControlId.EXTRA_SLOTS }
                .map { it.controlId.name }
                .sorted()
                .joinToString(",")
        }
        val hasExtraLayout = extraLayoutFingerprint.isNotEmpty()
        val layoutPersistKey = remember(
            uiState.layout.updatedAt,
            uiState.layout.userEdited,
            hasExtraLayout,
        ) {
            // Any user edit or extra slot collapses the key to "edited", so later updatedAt
            // changes no longer alter it.
            if (uiState.layout.userEdited || hasExtraLayout) {
                "edited"
            } else {
                // A clean layout keys on its updatedAt, falling back to "clean" when that is
                // blank.
                uiState.layout.updatedAt.ifBlank { "clean" }
            }
        }

        // These holders survive recomposition and are handed to specHtmlPadLayoutSync, which alone
        // receives them here, to compare against the previous sync.
        val lastSyncedPersistKey = remember { mutableStateOf<String?>(null) }
        val lastSyncedFingerprint = remember { mutableStateOf<String?>(null) }
        val lastSurfaceVisible = remember { mutableStateOf(surfaceVisible) }
        // Its value is part of the WebView key below, so any change to it remounts the host.
        val hostReloadGenState = remember { mutableStateOf(0) }
        val hostReloadGen = hostReloadGenState.value
        // Any listed input restarting this effect cancels a sync still in progress and starts a
        // new one with current values.
        androidx.compose.runtime.LaunchedEffect(
            scaleX,
            scaleY,
            offsetScaleX,
            offsetScaleY,
            slots,
            defaultSlots,
            labelMap,
            synonymMap,
            extraSources,
            stageAsset,
            activeLabelTitles,
            activeIconTitles,
            iconMarkup,
            uiState.showKeyLabels,
            uiState.showKeyIcons,
            localeTag,
            hasSize,
            motions,
            interactive,
            layoutPersistKey,
            surfaceVisible,
            extraLayoutFingerprint,
        ) {
            specHtmlPadLayoutSync(
                hasSize, extraLayoutFingerprint, layoutPersistKey, surfaceVisible, buriedLayoutDirtyState,
                motionBridge, scaleX, scaleY, offsetScaleX, offsetScaleY, motions, interactive,
                latestSlots, latestDefaults, latestLabels, latestSynonyms, latestExtraSources, paintCaptions,
                slots, defaultSlots, labelMap, synonymMap, extraSources,
                lastSyncedFingerprint, lastSyncedPersistKey, lastSurfaceVisible, hostReloadGenState,
            )
        }

        // The overlay uses the frame's exact position and size, so pointer coordinates are local
        // to the frame rather than the whole box.
        val canvasModifier = Modifier
            .offset(stageInsetX, stageInsetY)
            .size(frame.size)
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            if (hasSize) {
                // A change to width, height, stage asset or reload generation disposes the current
                // WebView and mounts a fresh one.
                androidx.compose.runtime.key(
                    widthPx,
                    heightPx,
                    stageAsset,
                    hostReloadGen,
                ) {
                    // The first callback runs for a newly mounted WebView and the second runs when
                    // it is removed.
                    SpecStageWebView(
                        stageAsset,
                        widthPx,
                        heightPx,
                        displayFontScale,
                        surfaceVisible,
                        hostReloadGen,
                        { webView ->
                            motionBridge.attach(webView)
                            // Resume failures are ignored.
                            runCatching { webView.onResume() }
                            // Attach comes first so this and the later bridge calls go through
                            // with the new WebView attached.
                            motionBridge.applyStageShell(
                                scaleX,
                                scaleY,
                                offsetScaleX,
                                offsetScaleY,
                            )
                            // Re-push the cached layout so a freshly mounted host does not show defaults.
                            motionBridge.ensureSeed(motions)
                            // Reads the State holders so a mount sees the newest slots even if
                            // this closure was built earlier.
                            motionBridge.hardSyncAfterReset(
                                latestSlots.value,
                                latestDefaults.value,
                            )
                            // Cleared after the hard sync, since the fresh host now holds the full
                            // layout.
                            buriedLayoutDirtyState.value = false
                            motionBridge.applyLabels(
                                latestLabels.value,
                                latestSynonyms.value,
                                latestExtraSources.value,
                            )
                            paintCaptions.value()
                        },
                        {
                            // Detaching on removal pairs with attach above across each remount.
                            motionBridge.detach()
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // Without interactive, no pointer handler is installed, and the stage only displays.
            if (interactive) {
                // The motions passed directly here are a snapshot, which is why motions is a
                // restart key, while slots and defaults are read through State holders.
                Box(
                    modifier = canvasModifier
                        .pointerInput(
                            slots,
                            motions,
                            uiState.layout.updatedAt,
                        ) {
                            // The handler restarts when slots, motions or the layout's updatedAt
                            // change.
                            trackPointers(
                                activeFingerSessions, latestSlots, motions, latestDefaults, motionBridge,
                                latestDown, latestDelta, latestMotions, latestUp, latestClick, view, keySoundPlayer,
                            )
                        },
                )
            }
        }
    }
}
