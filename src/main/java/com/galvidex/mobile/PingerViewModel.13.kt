package com.galvidex.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.preset.Preset
import com.galvidex.mobile.preset.PressMode
import com.galvidex.mobile.preset.controlRole
import com.galvidex.mobile.preset.copyAsSkinExtra
import com.galvidex.mobile.preset.isRotaryLike
import com.galvidex.mobile.preset.preferredStockCloneSource
import com.galvidex.mobile.preset.resolveCloneSource
import com.galvidex.mobile.preset.stockCloneCandidates
import com.galvidex.mobile.ui.theme.SkinLayouts
import kotlinx.coroutines.flow.MutableStateFlow

class PingerViewModel(application: Application) : AndroidViewModel(application) {
    private val _toast = MutableStateFlow<String?>(null)

    private val _layoutDraft = MutableStateFlow<PhoneLayout?>(null)
    // 未保存布局草稿内的按键绑定
    private val layoutDraftBindings = mutableMapOf<ControlId, Pair<String, ControlBinding>>()

    @Volatile
    private var currentPreset: Preset? = null

    fun loadFromPreferences(
        preset: Preset,
        presets: List<Preset>,
        skins: List<SkinId>,
        selectedSkin: SkinId,
        externalLayouts: List<ExternalSkinLayout> = emptyList(),
        selectedExternalSkinId: String? = null,
        adbAvailable: Boolean? = null,
        knobSpeedByPreset: Map<String, Float?> = emptyMap(),
        gridProfile: GridSizeProfile? = null,
        knobLeftRightDefault: Float? = null,
        pageSwipe: PageSwipeConfig? = null,
        homeCarousel: Boolean? = null,
        carouselIntervalSec: Int? = null
    ) {
        // A null adbAvailable keeps the last known ADB state.
        val adb = adbAvailable ?: _uiState.value.adbAvailable
        currentPreset = preset
        reloadPresetBindings()
        _selectedPresetId.value = preset.id
        _selectedPreset.value = preset
        _bindings.value = preset.bindings
        _skinSelectorVisible.value = false
        _knobSpeeds.value = emptyMap()
        _twoFingerLongPressEnabled.value = adb
        _toast.value = null
        // With no profile, the stock grid profile is used.
        val nextGrid = gridProfile ?: stockGridSizeProfile
        gridSizeProfile = nextGrid
        // A null speed for any preset id falls back to the loaded preset's KNOB stepResolution,
        // then to 600. The layout draft and its bindings are carried into the new state.
        _uiState.value = UiState(
            phase = AppPhase.LAUNCHER,
            presets = presets,
            selectedPresetId = preset.id,
            selectedPreset = preset,
            skin = selectedSkin,
            controllerSkins = skins,
            externalSkins = externalLayouts,
            selectedExternalSkinId = selectedExternalSkinId,
            knobSpeedByPreset = knobSpeedByPreset.mapValues { (presetId, value) ->
                value ?: preset.bindings.firstOrNull { it.controlId == ControlId.KNOB }?.stepResolution?.value ?: 600f
            },
            knobLeftRight = nextGrid.defaultsFromMm(
                stockSizesMm,
                nextGrid,
                mapOf(
                    ControlId.KNOB to (knobLeftRightDefault ?: 0.5f),
                    ControlId.SCROLL to 0.5f
                )
            ),
            pageSwipe = nextGrid.defaultsFromMm(
                stockSizesMm,
                nextGrid,
                mapOf(
                    ControlId.SWIPE_HORIZONTAL to 0.5f,
                    ControlId.SWIPE_VERTICAL to 0.5f
                )
            ),
            importanceByControl = nextGrid.defaultsFromMm(stockSizesMm, nextGrid, importanceValues),
            homeCarousel = homeCarousel ?: false,
            carouselIntervalSec = carouselIntervalSec ?: 10,
            message = if (adb) "ADB 已连接" else "先用 USB 执行一次 ./adb-grant-permission.sh 授权。",
            layoutDraft = _layoutDraft.value,
            layoutDraftBindings = layoutDraftBindings.values.map { it.second }
        )
        // This runs after _uiState is replaced, so the carousel sees the new settings.
        startCarouselIfNeeded(nextGrid, pageSwipe)
    }

    fun reset(presets: List<Preset>, skins: List<SkinId>, selectedSkin: SkinId, externalLayouts: List<ExternalSkinLayout> = emptyList(), selectedExternalSkinId: String? = null) {
        // The carousel timer is cancelled before state is cleared so it cannot fire against the
        // reset state.
        carouselTimer?.cancel()
        carouselTimer = null
        currentPreset = null
        presetBindings = emptyList()
        swipePanelTopY = 0.7f
        swipePanelBottomY = 0.9f
        lastSwipePanelColor = ""
        _selectedPresetId.value = null
        _selectedPreset.value = null
        _bindings.value = emptyList()
        _capture.value = null
        _skinSelectorVisible.value = false
        _knobSpeeds.value = emptyMap()
        _twoFingerLongPressEnabled.value = false
        _toast.value = null
        val nextGrid = stockGridSizeProfile
        gridSizeProfile = nextGrid
        // The layout draft and its draft bindings survive a reset and are carried into the new
        // state.
        _uiState.value = UiState(
            phase = AppPhase.STARTUP,
            presets = presets,
            skin = selectedSkin,
            controllerSkins = skins,
            externalSkins = externalLayouts,
            selectedExternalSkinId = selectedExternalSkinId,
            knobLeftRight = nextGrid.defaultsFromMm(stockSizesMm, nextGrid, mapOf(ControlId.KNOB to 0.5f, ControlId.SCROLL to 0.5f)),
            pageSwipe = nextGrid.defaultsFromMm(
                stockSizesMm,
                nextGrid,
                mapOf(
                    ControlId.SWIPE_HORIZONTAL to 0.5f,
                    ControlId.SWIPE_VERTICAL to 0.5f
                )
            ),
            importanceByControl = nextGrid.defaultsFromMm(stockSizesMm, nextGrid, importanceValues),
            message = "正在检查 ADB。",
            twoFingerLongPressEnabled = false,
            twoFingerLongPressSavedEnabled = false,
            layoutDraft = _layoutDraft.value,
            layoutDraftBindings = layoutDraftBindings.values.map { it.second }
        )
    }

    private fun mutateDraft(block: (PhoneLayout) -> PhoneLayout) {
        val draft = _layoutDraft.value ?: return
        _layoutDraft.value = block(draft)
    }

    fun nudgeLayoutSlot(
        controlId: ControlId,
        dl: Float,
        dt: Float,
        zoom: Float,
        dRotationDeg: Float
    ) {
        mutateDraft { layout ->
            layout.copy(
                slots = layout.slots.map { slot ->
                    if (slot.controlId != controlId) return@map slot
                    // l and t stay in -40..130, and scale stays in 0.4..2.5 because zoom
                    // multiplies it. For example, 2.0 × 1.5 = 3.0 is clamped to 2.5. Rotation has
                    // no bound.
                    slot.copy(
                        l = (slot.l + dl).coerceIn(-40f, 130f),
                        t = (slot.t + dt).coerceIn(-40f, 130f),
                        scale = (slot.scale * zoom).coerceIn(0.4f, 2.5f),
                        rotationDeg = slot.rotationDeg + dRotationDeg
                    )
                }
            )
        }
    }

    /**
     * 调换当前层叠列表中相邻槽位的 [LayoutSlot.zIndex]；已在最上/最下时移到最顶/最底。
     * @param delta +1 上移（数值变大、更迭在上层），-1 下移。
     */
    fun nudgeLayoutSlotLayer(controlId: ControlId, delta: Int) {
        // Without a draft, mutateDraft does nothing, so layer changes are ignored until a draft
        // exists.
        _layoutDraft.value
        mutateDraft { layout ->
            fun List<LayoutSlot>.enabledBack() =
                filter { it.enabled }.sortedWith(
                    compareBy<LayoutSlot> { it.zIndex }.thenBy { it.controlId.name }
                )

            // Only enabled slots take part. Equal zIndex values are ordered by control name, so
            // the neighbour picked is stable.
            val order = layout.slots.enabledBack()
            val i = order.indexOfFirst { it.controlId == controlId }
            if (i < 0) return@mutateDraft layout
            // The target is clamped to the list. When it equals i, the slot is already at the top
            // or bottom and goes to the extreme value instead. For example, with z values [2, 5,
            // 7], moving the 7 up gives 8.
            val target = (i + delta).coerceIn(0, order.lastIndex)
            if (target == i) {
                val maxZ = order.maxOfOrNull { it.zIndex } ?: 0
                val minZ = order.minOfOrNull { it.zIndex } ?: 0
                // At the top the new value is max+1, capped at 100. At the bottom it is min-1,
                // floored at 0, so it can end up tied with the lowest slot.
                val newZ = if (delta > 0) {
                    (maxZ + 1).coerceIn(0, 100)
                } else if (delta < 0) {
                    (minZ - 1).coerceAtLeast(0)
                } else {
                    return@mutateDraft layout
                }
                return@mutateDraft layout.copy(
                    slots = layout.slots.map { s ->
                        if (s.controlId == controlId) s.copy(zIndex = newZ) else s
                    }
                )
            }
            val a = order[i]
            val b = order[target]
            val za = a.zIndex
            val zb = b.zIndex
            // Different zIndex values are swapped. Equal ones cannot be swapped, so one is raised
            // by 1. For example, with both at 3 and delta +1, a becomes 4 and b stays 3. With
            // delta -1, b (below a) becomes 4 and a stays 3.
            val (newA, newB) = if (za != zb) {
                zb to za
            } else if (delta > 0) {
                (za + 1) to za
            } else {
                za to (zb + 1)
            }
            layout.copy(
                slots = layout.slots.map { s ->
                    when (s.controlId) {
                        // Every written zIndex stays in 0..100.
                        a.controlId -> s.copy(zIndex = newA.coerceIn(0, 100))
                        b.controlId -> s.copy(zIndex = newB.coerceIn(0, 100))
                        else -> s
                    }
                }
            )
        }
    }

    fun removeLayoutSlot(controlId: ControlId) {
        val before = _layoutDraft.value?.slots
            ?.filter { it.controlId in ControlId.EXTRA_SLOTS }
            ?.joinToString(",") { it.controlId.name }
            .orEmpty()
        DebugAgentLog.log(
            "H2",
            "PingerViewModel.removeLayoutSlot",
            "remove-slot",
            mapOf(
                "controlId" to controlId.name,
                "isExtra" to (controlId in ControlId.EXTRA_SLOTS),
                "draftExtras" to before
            )
        )
        mutateDraft { it.copy(slots = it.slots.filter { slot -> slot.controlId != controlId }) }
    }

    /** 新增一个扩展键：复制可复制的库存键；模板已是副本则克隆其参照键。 */
    fun addLayoutKey(template: LayoutSlot? = null) {
        // Without an open draft, no key is added.
        val draft = _layoutDraft.value ?: return
        val used = draft.slots.map { it.controlId }.toSet()
        // The first EXTRA_SLOTS id not used in the draft. When all are taken, a toast is shown and
        // nothing is added.
        val extraId = ControlId.EXTRA_SLOTS.firstOrNull { it !in used } ?: run {
            _toast.value = getApplication<Application>().getString(R.string.toast_extra_keys_full)
            return
        }
        val state = uiState.value
        val currentSkinId = state.skin
        val externalSkin = state.externalSkin
        // An external skin's default layout takes priority over the built-in layout of the
        // selected skin.
        val skinSlots = externalSkin?.defaultLayout?.slots ?: SkinLayouts.of(currentSkinId).slots
        // 皮肤布局没有可复制的库存键时改用草稿中的槽位
        val layoutSlots = if (stockCloneCandidates(skinSlots).isEmpty()) draft.slots else skinSlots
        val candidates = stockCloneCandidates(layoutSlots)
        // 源键：无模板取首选库存键；库存键复制自身；克隆键沿用 cloneOf；否则按模板反推
        val sourceId = when {
            template == null -> preferredStockCloneSource(layoutSlots)   // 无模板 → 首选库存键
            template.controlId !in ControlId.EXTRA_SLOTS -> template.controlId   // 库存键 → 复制成自己
            template.cloneOf != null -> template.cloneOf                  // 克隆来的 → 继承其参照
            else -> resolveCloneSource(template, layoutSlots)                      // 其他扩展键 → 反推源键
        } ?: preferredStockCloneSource(layoutSlots) ?: run {
            _toast.value = getApplication<Application>().getString(R.string.toast_clone_no_stock)
            return
        }
        // 复制原样：优先取皮肤布局中的候选槽，缺则取草稿中的有效槽，再缺则取模板本身。
        val stockSlot = candidates.firstOrNull { it.controlId == sourceId }
            ?: draft.slots.firstOrNull { it.controlId == sourceId && it.enabled && it.w > 0f && it.h > 0f }
            ?: template?.takeIf { it.controlId == sourceId }
        stockSlot ?: run {
            _toast.value = getApplication<Application>().getString(R.string.toast_clone_no_stock)
            return
        }
        // Both source and template are the resolved stock slot, not the caller's template.
        val newSlot = copyAsSkinExtra(
            source = stockSlot,
            extraId = extraId,
            template = stockSlot,
            index = ControlId.EXTRA_SLOTS.indexOf(extraId)
        )
        val sourceHasRectOnDraft = draft.slots.any { it.controlId == sourceId && it.enabled && it.w > 0f }
        DebugAgentLog.log(
            "S1",
            "PingerViewModel.addLayoutKey",
            "add-key",
            mapOf(
                "extraId" to extraId.name,
                "sourceId" to sourceId.name,
                "template" to (template?.controlId?.name ?: "null"),
                "l" to newSlot.l,
                "t" to newSlot.t,
                "w" to newSlot.w,
                "h" to newSlot.h,
                "z" to newSlot.zIndex,
                "role" to controlRole(newSlot).name,
                "stockHasSource" to sourceHasRectOnDraft
            )
        )
        _layoutDraft.value = draft.copy(
            slots = draft.slots + newSlot,
            dirty = true
        )
        // seedBindingFromSource can return without writing. Clearing first stops a binding left
        // under a reused extraId from being kept.
        layoutDraftBindings.remove(extraId)
        seedBindingFromSource(extraId, sourceId, newSlot)
        _toast.value = getApplication<Application>().getString(R.string.toast_key_added, extraId.letterCode())
    }

    /**
     * 以源键在当前预设中的绑定为模板，为新增扩展键写入草稿绑定。
     */
    private fun seedBindingFromSource(extraId: ControlId, sourceId: ControlId?, newSlot: LayoutSlot) {
        // 非轮扭槽位且无源参照：无需种子
        if (!isRotaryLike(newSlot) && sourceId == null) return
        val preset = currentPreset ?: return
        val bindings = preset.bindings
        // When the preset already binds extraId, that binding stands and no draft binding is
        // written.
        if (bindings.any { it.controlId == extraId }) return
        // If the source has several bindings, the last one wins.
        val sourceBinding = sourceId?.let { id -> bindings.lastOrNull { it.controlId == id } }
        // Only KNOB, SCROLL and DIAL sources carry their button binding's action over. Other
        // sources give null.
        val sourceKnobButton = sourceId?.let {
            when (it) {
                ControlId.KNOB -> ControlId.KNOB_BUTTON
                ControlId.SCROLL -> ControlId.SCROLL_BUTTON
                ControlId.DIAL -> ControlId.DIAL_BUTTON
                else -> null
            }
        }?.let { btn -> bindings.lastOrNull { it.controlId == btn }?.action }

        // 正向 = 源 action，反向 = 源 actionNegative；轮扭槽位缺省时沿用 action
        val rotaryPositive = sourceBinding?.action
        // With no actionNegative, the positive action is reused as negative only for rotary-like
        // slots. Other slots keep null.
        val rotaryNegative = sourceBinding?.actionNegative ?: (sourceBinding?.action)?.takeIf { isRotaryLike(newSlot) }
        // Missing source values default to PressMode.AUTO and 420 ms.
        val resolvedBinding = ControlBinding(
            controlId = extraId,
            action = rotaryPositive,
            actionNegative = rotaryNegative,
            knobButtonAction = sourceKnobButton,
            pressMode = sourceBinding?.pressMode ?: PressMode.AUTO,
            longPressAction = sourceBinding?.longPressAction,
            longPressMs = sourceBinding?.longPressMs ?: 420
        )
        // The preset id is stored with the binding so the draft binding stays tied to the preset
        // it was seeded from.
        layoutDraftBindings[extraId] = preset.id to resolvedBinding
    }

}
