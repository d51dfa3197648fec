/*
 * Renders a controller pad whose visuals come from an HTML stage page in a WebView while touches
 * are handled natively. SpecHtmlPad gathers labels, symbol SVG markup, motions and layouts from
 * the built-in skin or an external skin. It passes them, plus state holders, to
 * SpecHtmlPadBoxContent. Each pointer gets a FingerSession that startFingerSession creates,
 * advanceFingerSession updates on every move and endFingerSession closes. All three drive the
 * shared SpecHtmlMotionBridge and the caller's callbacks. SpecStageWebView hosts the stage page
 * and decides when to reload, pause or resume it.
 */
package com.galvidex.mobile.ui

import android.content.res.Resources
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.R
import com.galvidex.mobile.UiState
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.KnobTravel
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.WidgetKind
import com.galvidex.mobile.preset.motionSourceId
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.skin.SkinFx
import com.galvidex.mobile.ui.insets.PadSafeInsets
import com.galvidex.mobile.ui.insets.rememberPadSafeInsets
import com.galvidex.mobile.ui.keys.CrossArmIds
import com.galvidex.mobile.ui.symbols.SymbolLibrary
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/** 当前皮肤是否有 html stage（VIBE 除外，code 须为数字） */
fun ControllerSkin.hasSpecStage(): Boolean =
    this != ControllerSkin.VIBE &&
        code.toIntOrNull() != null

/**
 * Callback and derived values are wrapped in rememberUpdatedState so long-lived pointer and
 * WebView handlers read current values through .value without restarting. Layout is delegated to
 * SpecHtmlPadBoxContent, whose returned lambda is applied to the BoxWithConstraints scope.
 */
@Composable
fun SpecHtmlPad(
    state: UiState,
    modifier: Modifier = Modifier,
    compact: Boolean = true,
    interactive: Boolean = true,
    showLabels: Boolean = true,
    cornerInsets: Boolean = true,
    onButtonDown: (ControlId) -> Unit = {},
    onButtonUp: (ControlId) -> Unit = {},
    onKnobDelta: (ControlId, Int) -> Unit = { _, _ -> },
    onKnobClick: (ControlId) -> Unit = {},
) {
    val tokens = LocalSkin.current
    val view = LocalView.current
    val pingerSfx = LocalPingerSfx.current
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val resources = context.resources
    // 优先 Configuration 的 locale，空白时回退到 resources 的 locale
    val resolvedLocale =
        configuration.locales[0]?.toLanguageTag()?.takeIf { it.isNotBlank() }
            ?: resources.configuration.locales[0]?.toLanguageTag().orEmpty()
    val externalSkin = state.externalSkin
    // An external skin's own stageUrl wins; otherwise the bundled page is named after the skin
    // code, so code 12 loads spec/stages/12.html.
    val stageAsset = externalSkin?.stageUrl
        ?: "file:///android_asset/spec/stages/${tokens.skin.code}.html"

    // 不渲染 CROSS_SKIP 占位
    val gridSlots = remember(state.layout) {
        state.layout.enabledSlots().filter { it.widgetKind != WidgetKind.CROSS_SKIP }
    }
    // 外部皮肤自带 motions 优先，否则用内置 spec motions
    val motionMap = remember(tokens.skin, externalSkin?.id, externalSkin?.motions) {
        externalSkin?.motions ?: specMotionsFor(tokens.skin)
    }
    // Created once per composition and shared by the effect below, caption painting and every
    // finger session, so its pressed, fx and scroll-texture state survives recomposition.
    val motionBridge = remember { SpecHtmlMotionBridge() }
    // 外部皮肤变化时把 labels/groups/fx 推入 bridge
    LaunchedEffect(
        externalSkin?.id,
        externalSkin?.labels,
        externalSkin?.groups,
        externalSkin?.fx,
        externalSkin?.packRootUrl,
    ) {
        // The effect restarts whenever any of its five keys changes; without an external skin,
        // null maps and an empty fx collection are passed.
        motionBridge.setLabelTitleMap(externalSkin?.labels)
        motionBridge.setGroupTitleMap(externalSkin?.groups)
        motionBridge.configureFx(externalSkin?.packRootUrl, externalSkin?.fx.orEmpty())
    }

    // stage 视觉布局：外部皮肤的默认布局优先，否则用 SkinLayouts 中当前皮肤的布局
    val stageSlots = remember(tokens.skin, externalSkin?.id, externalSkin?.defaultLayout) {
        externalSkin?.defaultLayout?.slots ?: externalSkin?.let { SkinLayouts.of(tokens.skin).slots }
            ?: SkinLayouts.of(tokens.skin).slots
    }
    // With cornerInsets false, zero insets let content use the whole box.
    val insets = if (cornerInsets) rememberPadSafeInsets() else PadSafeInsets(0.dp, 0.dp, 0.dp, 0.dp)

    // Maps stage titles to ControlIds; the built-in SpecLabelTargets.controlByTitle is used when
    // there is no external skin.
    val labelTitleMap = remember(externalSkin?.labels) {
        externalSkin?.labels ?: SpecLabelTargets.controlByTitle
    }
    // Its values are ControlIds and are checked against each slot's wiring below to decide whether
    // a symbol is derived.
    val iconTitleMap = remember(externalSkin?.icons) { externalSkin?.icons ?: emptyMap() }
    // 跟随 locale：语言/分配变化时整批重译
    val unifiedLabels = remember(labelTitleMap, state.activePreset, state.layout, resolvedLocale) {
        // Every distinct ControlId named by the title map gets a label, plus each enabled
        // EXTRA_SLOTS slot; the right side of + wins on a shared key.
        labelTitleMap.values.toSet()
            .associateWith { cid -> displayLabel(state, cid, resources, false) } +
            state.layout.enabledSlots()
                .filter { it.controlId in ControlId.EXTRA_SLOTS }
                .associate { it.controlId to displayLabel(state, it.controlId, resources, false) }
    }
    // Keys are ControlIds; the result is recomputed when slots, icon map, external skin, preset or
    // context change.
    val symbolMarkupByTitle = remember(gridSlots, iconTitleMap, externalSkin?.id, state.activePreset, context) {
        // The catalog is loaded before any lookup so the markup calls below can resolve ids.
        SymbolLibrary.ensureCatalog(context)
        val map = mutableMapOf<ControlId, String>()
        for (slot in gridSlots) {
            // A cloned slot takes its symbol from the control it clones.
            val wiring = slot.cloneOf ?: slot.controlId
            // An explicit skinSymbolId is used only if it fully matches the pattern, so "brush_2"
            // passes and "brush 2" falls through. An external skin gets no symbol for controls its
            // icon map already covers; otherwise displaySymbolId decides.
            val symbolId = slot.skinSymbolId?.takeIf { it.matches(Regex("[A-Za-z0-9_-]+")) }
                ?: if (externalSkin != null && wiring in iconTitleMap.values) null
                else displaySymbolId(state, wiring, context, false)
            // The tinted form with currentColor is preferred so the SVG follows the stage's CSS
            // color; the untinted markup is the fallback.
            val markup = symbolId?.let { id ->
                SymbolLibrary.tintedSvgMarkup(context, id, "currentColor")
                    ?: SymbolLibrary.svgMarkup(context, id)
            }
            // Slots with no symbol or blank markup get no entry.
            if (markup.isNullOrBlank()) continue
            map[slot.controlId] = markup
            // For built-in skins the markup is also stored under the wired id, so lookups by the
            // clone source resolve too.
            if (externalSkin == null) map[wiring] = markup
        }
        map
    }
    // Maps each cloning slot's id to the id it clones; slots without cloneOf are left out and a
    // repeated id keeps its last entry.
    val cloneMap = remember(state.layout) {
        state.layout.enabledSlots()
            .mapNotNull { s -> s.cloneOf?.let { s.controlId to it } }
            .toMap()
    }
    // Rebuilt only when the locale changes, since it depends only on string resources.
    val globalSynonyms = remember(resolvedLocale) { specGlobalSynonyms(resources) }
    // Logs a sample of the first 8 labels and 6 synonyms whenever locale, labels or synonyms
    // change.
    LaunchedEffect(resolvedLocale, unifiedLabels, globalSynonyms) {
        DebugAgentLog.log("L1", "SpecHtmlPad.locale", "label-locale", mapOf(
            "localeTag" to resolvedLocale,
            "resLang" to (resources.configuration.locales[0]?.toLanguageTag().orEmpty()),
            "configLang" to (configuration.locales[0]?.toLanguageTag().orEmpty()),
            "labelSample" to unifiedLabels.entries.take(8).joinToString(";") { "${it.key.name}=${it.value}" },
            "synonymCount" to globalSynonyms.size,
            "synonymSample" to globalSynonyms.entries.take(6).joinToString(";") { "${it.key}->${it.value}" },
        ), "label-i18n")
    }

    // Pointer handling reads these holders' .value at event time, so a new callback takes effect
    // without rebuilding the input handlers.
    val onDeltaState = rememberUpdatedState(onKnobDelta)
    val onDownState = rememberUpdatedState(onButtonDown)
    val onUpState = rememberUpdatedState(onButtonUp)
    val onTapState = rememberUpdatedState(onKnobClick)
    // Each recomposition stores a fresh lambda that captures the current maps, key-label and
    // key-icon toggles and locale; invoking it repaints captions on the stage through the bridge.
    val applyExternalCaptionsState = rememberUpdatedState {
        motionBridge.applyExternalCaptions(
            titleToId = labelTitleMap,
            titleToSymbolId = iconTitleMap,
            symbolMarkupByTitle = symbolMarkupByTitle,
            showKeyLabels = state.showKeyLabels,
            showKeyIcons = state.showKeyIcons,
            locale = resolvedLocale,
        )
    }
    val labelsState = rememberUpdatedState(unifiedLabels)
    val globalSynonymsState = rememberUpdatedState(globalSynonyms)
    val cloneMapState = rememberUpdatedState(cloneMap)
    val contentSlotsState = rememberUpdatedState(gridSlots)
    val stageSlotsState = rememberUpdatedState(stageSlots)
    val motionMapState = rememberUpdatedState(motionMap)
    // Starts false and is handed down as is; this composable never changes it.
    val buriedLayoutDirtyState = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A plain map rather than snapshot state, so adding or removing sessions never triggers
    // recomposition; it holds one session per active pointer.
    val activeFingers = remember { mutableMapOf<PointerId, FingerSession>() }
    val releaseAllState = rememberUpdatedState {
        // The map is copied and cleared before sessions end, so it is already empty while onUp
        // callbacks run. Passing no-op onClick and haptic means a forced release reports
        // button-ups but never a knob or fader tap.
        val snapshot = ArrayList(activeFingers.values)
        activeFingers.clear()
        for (session in snapshot) {
            endFingerSession(
                session = session,
                defaultSlots = stageSlotsState.value,
                motionBridge = motionBridge,
                motions = motionMapState.value,
                onUp = onUpState.value,
                onClick = {},
                haptic = {},
            )
        }
        // Called after all sessions end to drop any pressed visuals that remain.
        motionBridge.clearAllPressed()
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Receives both the holders, read later from event handlers, and the plain values for this
        // composition; the returned function is invoked on the BoxWithConstraints receiver.
        SpecHtmlPadBoxContent(
            padSafe = insets,
            surfaceVisible = compact,
            stageAsset = stageAsset,
            lifecycleOwner = lifecycleOwner,
            interactive = interactive,
            releaseAllFingers = releaseAllState,
            motionBridge = motionBridge,
            latestSlots = contentSlotsState,
            latestDefaults = stageSlotsState,
            latestLabels = labelsState,
            latestSynonyms = globalSynonymsState,
            latestExtraSources = cloneMapState,
            paintCaptions = applyExternalCaptionsState,
            slots = gridSlots,
            uiState = state,
            defaultSlots = stageSlots,
            labelMap = unifiedLabels,
            synonymMap = globalSynonyms,
            extraSources = cloneMap,
            activeLabelTitles = labelTitleMap,
            activeIconTitles = iconTitleMap,
            iconMarkup = symbolMarkupByTitle,
            localeTag = resolvedLocale,
            motions = motionMap,
            buriedLayoutDirtyState = buriedLayoutDirtyState,
            activeFingerSessions = activeFingers,
            latestDown = onDownState,
            view = view,
            keySoundPlayer = pingerSfx,
            latestDelta = onDeltaState,
            latestMotions = motionMapState,
            latestUp = onUpState,
            latestClick = onTapState,
        )(this)
    }
}

/** 固定中文键名 → 当前语言文案（只保留确有翻译的项，另加若干手写别名） */
private fun specGlobalSynonyms(res: Resources): Map<String, String> {
    // Each entry is passed through localizeKnownLabel.
    val literal = listOf(
        "抓手", "透明", "大小", "硬度", "缩放", "移动", "套索", "吸管", "涂抹", "画笔", "橡皮",
        "油漆桶", "撤销", "重做", "取消", "合并", "全选", "变换", "填充", "流量", "混合",
        "旋转", "笔刷", "麦克", "语音", "确认", "选区", "钢笔", "铅笔", "裁剪", "仿制图章",
        "默认黑白", "面板显隐", "继续↵", "好的↵", "再改↵", "解释↵", "滚动", "翻页", "到底",
        "字号+", "字号-", "下移行", "上移行", "新对话", "换行", "注释", "命令板", "新文件",
        "跳定义", "改名", "回车", "复制", "粘贴", "触控板", "确定", "画笔中", "橡皮中",
        "填充中", "吸管中", "动作1中", "动作2中", "动作3中", "笔刷大小", "方向 上", "方向 下",
        "方向 左", "方向 右", "字上", "字下", "字左", "字右", "十字·字上", "十字·字下",
        "十字·字左", "十字·字右",
    )
    // Only entries whose result differs from the key survive. The hand-written aliases are added
    // after with +, so they override a literal entry with the same key, such as "抓手", in every
    // locale.
    return literal.associateWith { localizeKnownLabel(it, res) }
        .filter { (k, v) -> k != v } + mapOf(
        "抓手" to res.getString(R.string.key_hand),
        "方向  D-PAD" to res.getString(R.string.key_dpad),
        "方向 D-PAD" to res.getString(R.string.key_dpad),
        "方向" to res.getString(R.string.key_dpad),
        "命令" to res.getString(R.string.key_command),
        "笔刷大小  SIZE" to res.getString(R.string.key_size),
        "笔刷大小 SIZE" to res.getString(R.string.key_size),
    )
}

/**
 * Picks the session type from hit.kind. Buttons and cross wells show a pressed visual and fire
 * onDown and haptic at once. Knobs and faders fire nothing until they move or end.
 */
internal fun startFingerSession(
    hit: HitSlot,
    downPos: Offset,
    cw: Float,
    ch: Float,
    motions: Map<ControlId, SpecMotion>,
    defaultSlots: List<LayoutSlot>,
    motionBridge: SpecHtmlMotionBridge,
    onDown: (ControlId) -> Unit,
    haptic: () -> Unit,
): FingerSession = when (hit.kind) {
    WidgetKind.CROSS_WELL -> {
        // The down position is converted to slot-local coordinates before choosing an arm.
        val l = hit.slot.localInSlot(downPos.x, downPos.y, cw, ch)
        val id = crossArmAt(l[0], l[1], hit.rect.width, hit.rect.height, hit.slot.controlId)
        // The stage's default slot is found by the slot's own id, then by its motion source id; it
        // may be null.
        val defaultSlot = defaultSlots.firstOrNull { it.controlId == hit.slot.controlId }
            ?: defaultSlots.firstOrNull { it.controlId == hit.slot.motionSourceId() }
        motionBridge.setSlotPressed(hit.slot, defaultSlot, true)
        // The whole well is drawn pressed, but onDown and the session carry the arm id, so
        // endFingerSession reports the up for the same arm.
        onDown(id)
        haptic()
        FingerSession.Button(hit.slot, id)
    }
    WidgetKind.KNOB_SEAT -> {
        // The center of the hit rect is in the same pixel space as downPos, so later atan2 angles
        // are measured around it.
        val cx = hit.rect.left + hit.rect.width / 2f
        val cy = hit.rect.top + hit.rect.height / 2f
        FingerSession.Knob(
            slot = hit.slot,
            id = hit.slot.controlId,
            cx = cx,
            cy = cy,
            lastAngle = atan2(downPos.y - cy, downPos.x - cx),
        )
    }
    WidgetKind.GROOVE_FADER -> {
        val motion = motions[hit.slot.motionSourceId()] ?: motions[hit.slot.controlId]
        val horizontal = if (motion is SpecMotion.Fader) {
            // Orientation follows the motion's travel: x0=10, x100=90, y0=50, y100=55 spans 80
            // across against 5 down, so it is horizontal.
            abs(motion.x100 - motion.x0) >= abs(motion.y100 - motion.y0)
        } else {
            // Without a Fader motion, a rect at least as wide as tall, including a square, counts
            // as horizontal.
            hit.rect.width >= hit.rect.height
        }
        FingerSession.Fader(
            slot = hit.slot,
            id = hit.slot.controlId,
            horizontal = horizontal,
        )
    }
    else -> {
        // Any other widget kind acts as a plain momentary button.
        val id = hit.slot.controlId
        val defaultSlot = defaultSlots.firstOrNull { it.controlId == id }
            ?: defaultSlots.firstOrNull { it.controlId == hit.slot.motionSourceId() }
        motionBridge.setSlotPressed(hit.slot, defaultSlot, true)
        onDown(id)
        haptic()
        FingerSession.Button(hit.slot, id)
    }
}

internal fun endFingerSession(
    session: FingerSession,
    defaultSlots: List<LayoutSlot>,
    motionBridge: SpecHtmlMotionBridge,
    motions: Map<ControlId, SpecMotion> = emptyMap(),
    onUp: (ControlId) -> Unit,
    onClick: (ControlId) -> Unit,
    haptic: () -> Unit,
) {
    // A button releases its pressed visual and reports onUp with the pressed id. A knob or fader
    // that never registered movement counts as a tap and fires onClick and haptic.
    when (session) {
        is FingerSession.Button -> {
            val defaultSlot = defaultSlots.firstOrNull { it.controlId == session.slot.controlId }
                ?: defaultSlots.firstOrNull { it.controlId == session.slot.motionSourceId() }
            motionBridge.setSlotPressed(session.slot, defaultSlot, false)
            onUp(session.pressId)
        }
        is FingerSession.Knob -> {
            if (!session.moved) {
                onClick(session.id)
                haptic()
            }
        }
        is FingerSession.Fader -> {
            val motion = motions[session.slot.motionSourceId()] ?: motions[session.id]
            if (motion is SpecMotion.Fader) {
                // A Fader-motion slider settles its scroll texture first, whether or not it moved.
                motionBridge.settleScrollTexture(session.id, motion)
            }
            if (!session.moved) {
                onClick(session.id)
                haptic()
            }
        }
    }
}

internal fun advanceFingerSession(
    session: FingerSession,
    pos: Offset,
    delta: Offset,
    cw: Float,
    ch: Float,
    twoPi: Float,
    motions: Map<ControlId, SpecMotion>,
    motionBridge: SpecHtmlMotionBridge,
    onDelta: (ControlId, Int) -> Unit,
    hapticClock: () -> Unit,
) {
    // Runs on each pointer move. Buttons ignore movement; faders and knobs turn movement into
    // ticks and report them through onDelta.
    when (session) {
        is FingerSession.Button -> Unit
        is FingerSession.Fader -> {
            val limitedTravel = session.slot.knobTravel == KnobTravel.LIMITED_0_100
            // The motion source's entry is preferred over the slot's own id.
            val motion = motions[session.slot.motionSourceId()]
                ?: motions[session.id]
            val quantized = motion is SpecMotion.Fader
            // Only a Fader motion has a scroll texture; it follows the raw slot-local delta along
            // the fader axis.
            if (quantized) {
                // 滚动纹理跟手
                val d = session.slot.localDelta(delta.x, delta.y)
                val move = if (session.horizontal) d[0] else d[1]
                if (move != 0f) {
                    session.moved = true
                    motionBridge.nudgeScrollTexture(session.id, motion, move)
                }
            }
            // 0–100 有限行程：跳到落点位置（视觉 + 业务 delta）
            if (limitedTravel && quantized) {
                // The finger's place along the slot sets the value directly: len 200 and v 50 give
                // 25, and points outside the slot clamp to 0 or 100.
                val local = session.slot.localInSlot(pos.x, pos.y, cw, ch)
                val bounds = session.slot.slotBoundsPx(cw, ch)
                val len = if (session.horizontal) bounds.width else bounds.height
                // A length of 1px or less is skipped to avoid dividing by near zero.
                if (len > 1f) {
                    val v = if (session.horizontal) local[0] else local[1]
                    val x100 = (v / len).coerceIn(0f, 1f) * 100f
                    // The bridge returns the change to report; zero means the value did not move.
                    val absDelta = motionBridge.applyAbsolute(session.id, x100.toInt().coerceIn(0, 100), motion)
                    if (absDelta != 0) {
                        session.moved = true
                        onDelta(session.id, absDelta)
                        hapticClock()
                    }
                }
                // Returning here keeps the relative tick logic below from also applying.
                return
            }
            // 相对拖动：每 18px 一档
            val d = session.slot.localDelta(delta.x, delta.y)
            val move = if (session.horizontal) d[0] else d[1]
            if (move != 0f) session.moved = true
            val thresholdX = 18f
            // accum carries the remainder across events: accum 10 plus move 30 is 40, giving 2
            // ticks with 4 left over; negative moves work the same way downward.
            session.accum += move
            var ticks = 0
            while (session.accum >= thresholdX) {
                session.accum -= thresholdX
                ticks++
            }
            while (session.accum <= -thresholdX) {
                session.accum += thresholdX
                ticks--
            }
            if (ticks != 0) {
                // With a motion, the bridge may adjust the tick count and receives !limitedTravel;
                // without one, ticks pass through unchanged. An adjusted value of zero reports
                // nothing.
                val adj = motion?.let { motionBridge.applyDelta(session.id, ticks, it, !limitedTravel) } ?: ticks
                if (adj != 0) {
                    onDelta(session.id, adj)
                    hapticClock()
                    // 含 ScrollSprite 的滚动滑块：同帧推动游标 sprite 贴齐
                    val fx = motionBridge.fxByControl[session.slot.controlId]
                        ?: motionBridge.fxByControl[session.slot.motionSourceId()]
                    if (fx is SkinFx.ScrollSprite) {
                        motionBridge.applyScrollSpriteDelta(session.slot.controlId, adj, fx)
                    }
                }
            }
        }
        is FingerSession.Knob -> {
            val limitedTravel = session.slot.knobTravel == KnobTravel.LIMITED_0_100
            // Clamped to 2–30 degrees; 15 degrees gives a threshold of about 0.2618 radians.
            val degreesPerTick = session.slot.knobDegreesPerTick.coerceIn(2f, 30f)
            val angleThreshold = (degreesPerTick * PI / 180.0).toFloat()
            val angle = atan2(pos.y - session.cy, pos.x - session.cx)
            var diff = angle - session.lastAngle
            // Wraps the change across the atan2 seam: going from 3.1 to -3.1 gives -6.2, and
            // adding twoPi turns that into a small forward step.
            if (diff > PI.toFloat()) diff -= twoPi
            if (diff < -PI.toFloat()) diff += twoPi
            // Even a tiny rotation marks the session moved, which stops endFingerSession from
            // treating the release as a tap.
            if (abs(diff) > 0.0001f) session.moved = true
            session.accum += diff
            // lastAngle advances every event, while accum keeps the part not yet worth a whole
            // tick.
            session.lastAngle = angle
            var ticks = 0
            while (session.accum >= angleThreshold) {
                session.accum -= angleThreshold
                ticks++
            }
            while (session.accum <= -angleThreshold) {
                session.accum += angleThreshold
                ticks--
            }
            if (ticks != 0) {
                // The motion is looked up only when at least one tick is due.
                val motion = motions[session.slot.motionSourceId()] ?: motions[session.id]
                val adj = motion?.let { motionBridge.applyDelta(session.id, ticks, it, !limitedTravel) } ?: ticks
                if (adj != 0) {
                    onDelta(session.id, adj)
                    hapticClock()
                    // 含 ScrollSprite 的旋钮：同帧推动游标 sprite 贴齐
                    val fx = motionBridge.fxByControl[session.slot.controlId]
                        ?: motionBridge.fxByControl[session.slot.motionSourceId()]
                    if (fx is SkinFx.ScrollSprite) {
                        motionBridge.applyScrollSpriteDelta(session.slot.controlId, adj, fx)
                    }
                }
            }
        }
    }
}

/**
 * The slot's l, t, w and h are read as percentages of cw and ch: l=25, w=50 and cw=400 give left
 * 100 and right 300.
 */
internal fun slotRectPx(slot: LayoutSlot, cw: Float, ch: Float) = androidx.compose.ui.geometry.Rect(
    left = slot.l / 100f * cw,
    top = slot.t / 100f * ch,
    right = (slot.l / 100f * cw) + (slot.w / 100f * cw),
    bottom = (slot.t / 100f * ch) + (slot.h / 100f * ch),
)

/**
 * Picks the arm from the point's offset from the slot center. A horizontal arm wins only when |dx|
 * exceeds |dy|, so ties go vertical. Screen y grows downward, so negative dy means up, and the
 * exact center gives down. For example, (10,40) in a 100×100 slot has dx=-40 and dy=-10, so it is
 * left.
 */
private fun crossArmAt(x: Float, y: Float, w: Float, h: Float, anchor: ControlId): ControlId {
    val ids = CrossArmIds.forSlot(anchor)
    val dx = x - w / 2f
    val dy = y - h / 2f
    return when {
        abs(dx) > abs(dy) -> if (dx < 0f) ids.left else ids.right
        dy < 0f -> ids.up
        else -> ids.down
    }
}

internal fun View.tickTap() {
    // Performs the keyboard-tap haptic on this view.
    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

internal fun View.tickClock() {
    // Performs the clock-tick haptic on this view.
    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
}

/**
 * 承载 html stage 的 WebView：自身不接收触摸；可见性切换时 pause/resume，
 * url 或 revision 变化（以及重新可见）时重新加载。
 */
@Composable
internal fun SpecStageWebView(
    stageUrl: String,
    widthPx: Int,
    heightPx: Int,
    initialScale: Int,
    visible: Boolean = true,
    assetRevision: Int = 0,
    onPageFinished: (WebView) -> Unit,
    onRelease: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The factory's WebViewClient and onRelease are created once, so they read these holders to
    // reach the latest lambdas.
    val onPageFinishedState = rememberUpdatedState(onPageFinished)
    val onReleaseState = rememberUpdatedState(onRelease)
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // A transparent background lets Compose content behind the stage show through.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                // stage 自己不处理交互，触摸全部吞掉
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
                setOnTouchListener { _, _ -> true }
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.builtInZoomControls = false
                settings.displayZoomControls = false
                settings.setSupportZoom(false)
                settings.mediaPlaybackRequiresUserGesture = true
                // Local file and content loads are allowed, but file pages may not reach other
                // file URLs or any origin.
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.allowFileAccessFromFileURLs = false
                settings.allowUniversalAccessFromFileURLs = false
                webViewClient = object : WebViewClient() {
                    // This fires for every finished load, including reloads, and hands over the
                    // WebView.
                    override fun onPageFinished(view: WebView, url: String?) {
                        onPageFinishedState.value(view)
                    }
                }
                layoutParams = ViewGroup.LayoutParams(
                    widthPx,
                    heightPx,
                )
                // 空标签：首次 update 必定加载
                tag = SpecStageTag("", -1)
            }
        },
        modifier = modifier,
        onRelease = { onReleaseState.value() },
        update = { webView ->
            fun loadStage() {
                // The revision goes into the fragment: revision 3 turns "a.html" into
                // "a.html#pinger_r=3" and "a.html#x" into "a.html#x&pinger_r=3". The URL then
                // differs, so loadUrl fetches again.
                val withRevision = if (assetRevision > 0) {
                    stageUrl + (if (stageUrl.contains('#')) "&" else "#") + "pinger_r=$assetRevision"
                } else {
                    stageUrl
                }
                webView.loadUrl(withRevision)
            }

            webView.layoutParams = ViewGroup.LayoutParams(
                widthPx,
                heightPx,
            )
            webView.setInitialScale(initialScale)

            // 由不可见切回可见
            val showing = visible && webView.visibility != View.VISIBLE
            val appliedTag = webView.tag as? SpecStageTag
            val urlChanged = appliedTag?.url != stageUrl
            val revisionChanged = (appliedTag?.token ?: -1) != assetRevision
            webView.tag = SpecStageTag(stageUrl, assetRevision)

            // url 未变且 revision 未变（或无 revision）时，只在重新可见时重载
            if (!urlChanged && (!revisionChanged || assetRevision <= 0)) {
                // "showing" is computed before visibility is set below, so it is true only when
                // the view goes from not VISIBLE to visible. The tag is written first, so a later
                // identical update does not reload. A revision going from 2 to 3 reloads, but one
                // going from 3 to 0 with the same url does not.
                if (showing) loadStage()
            } else {
                // On the first update the tag url is empty and so differs from stageUrl, which
                // forces a load.
                loadStage()
            }
            if (visible) {
                webView.visibility = View.VISIBLE
                webView.isEnabled = true
                // onResume runs on every visible update, not only on transitions; runCatching
                // keeps a WebView exception from escaping the update.
                runCatching { webView.onResume() }
            } else {
                // The page is paused before it is hidden, and it stays disabled while invisible.
                runCatching { webView.onPause() }
                webView.visibility = View.INVISIBLE
                webView.isEnabled = false
            }
        },
    )
}
