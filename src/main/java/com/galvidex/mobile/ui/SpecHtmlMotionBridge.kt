package com.galvidex.mobile.ui

import android.webkit.WebView
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.skin.SkinFx

class SpecHtmlMotionBridge {
    /** 字幕标题 → 居中时所参照的控件标题。 */
    private val captionCenterPairs: List<Pair<String, String>> = listOf(
        "抓手·字" to "抓手·胶囊",
        "08 抓手字" to "08 抓手",
        "09 抓手字" to "09 抓手",
        "画笔·字" to "画笔·大键",
        "08 画笔字" to "08 画笔",
        "09 画笔字" to "09 画笔",
        "橡皮·字" to "橡皮·盾键",
        "08 橡皮字" to "08 橡皮",
        "09 橡皮字" to "09 橡皮",
        "油漆桶·字" to "油漆桶·键",
        "08 油漆桶字" to "08 油漆桶",
        "09 油漆桶字" to "09 油漆桶",
        "撤销·字" to "撤销·帽",
        "08 撤销字" to "08 圆撤销",
        "09 撤销字" to "09 圆撤销",
        "重做·字" to "重做·帽",
        "08 重做字" to "08 圆重做",
        "09 重做字" to "09 圆重做",
        "条1字" to "圆·取消",
        "08 取消字" to "08 圆取消",
        "09 取消字" to "09 圆取消",
        "条2字" to "圆·合并",
        "08 合并字" to "08 圆合并",
        "09 合并字" to "09 圆合并",
        "条3字" to "圆·全选",
        "08 全选字" to "08 圆全选",
        "09 全选字" to "09 圆全选",
        "条4字" to "圆·变换",
        "08 变换字" to "08 圆变换",
        "09 变换字" to "09 圆变换",
        "字 上" to "方向 上",
        "字 下" to "方向 下",
        "字 左" to "方向 左",
        "字 右" to "方向 右",
        "牌字" to "牌 MOVE",
        "画笔中" to "动作 画笔",
        "橡皮中" to "动作 橡皮",
        "填充中" to "动作 填充",
        "吸管中" to "动作 吸管",
        "字 撤销" to "键 撤销",
        "字 重做" to "键 重做",
        "字 宏" to "键 宏",
        "动作1中" to "动作1",
        "动作2中" to "动作2",
        "动作3中" to "动作3",
        "字A" to "键A",
        "字B" to "键B",
        "字C" to "键C",
        "字D" to "键D",
        "字宏" to "键宏",
        "18 胶1中" to "18 胶囊1",
        "18 胶2中" to "18 胶囊2",
        "18 胶3中" to "18 胶囊3",
        "18 小键字 硬度" to "18 小键 硬度",
        "18 小键字 流量" to "18 小键 流量",
        "18 小键字 混合" to "18 小键 混合",
        "20 字药1" to "20 药丸1",
        "20 字药2" to "20 药丸2",
        "20 字药4" to "20 药丸4",
        "20 小键字 撤销" to "20 小键 撤销",
        "20 小键字 重做" to "20 小键 重做",
        "20 小键字 笔刷" to "20 小键 笔刷",
        "21 键1字" to "21 圆键1",
        "21 键2字" to "21 圆键2",
        "21 键3字" to "21 圆键3",
        "21 键4字" to "21 圆键4",
        "21 点1字" to "21 圆点1",
        "21 点2字" to "21 圆点2",
        "21 点3字" to "21 圆点3",
        "21 小键字 流量" to "21 小键 流量",
        "21 小键字 混合" to "21 小键 混合",
        "21 小键字 大小" to "21 小键 大小"
    )

    /** 十字键组：中心控件标题，以及上/下/左/右四个字幕标题。 */
    private val crossCaptionGroups: List<CrossCaptionGroup> = listOf(
        CrossCaptionGroup(
            listOf("十字·窝"),
            "十字·字上", "十字·字下", "十字·字左", "十字·字右"),
        CrossCaptionGroup(
            listOf("08 十字横", "08 十字竖"),
            "08 字移动", "08 字套索", "08 字吸管", "08 字涂抹"),
        CrossCaptionGroup(
            listOf("09 十字横", "09 十字竖"),
            "09 字移动", "09 字套索", "09 字吸管", "09 字涂抹"),
        CrossCaptionGroup(
            listOf("十字横", "十字竖"),
            "字上", "字下", "字左", "字右"),
        CrossCaptionGroup(
            listOf("18 右环", "18 右内盘"),
            "18 字上", "18 字下", "18 字左", "18 字右"),
        CrossCaptionGroup(
            listOf("20 圆垫"),
            "20 字上", "20 字下", "20 字左", "20 字右")
    )

    /**
     * Volatile makes a reference written on one thread visible to readers on others, but it does
     * not make a read followed by a write atomic.
     */
    @Volatile private var webView: WebView? = null
    private var stageShell: StageShell? = null
    /**
     * A LinkedHashMap iterates in first-insertion order; overwriting an existing key keeps its
     * original position.
     */
    private val lastGeoSig = LinkedHashMap<String, String>()
    private val extrasEverPainted = LinkedHashSet<ControlId>()
    private val values = LinkedHashMap<ControlId, Int>()
    /**
     * Starts empty, so lookups before the first update find nothing rather than null.
     */
    @Volatile private var lastMotions: Map<ControlId, SpecMotion> = emptyMap()
    @Volatile private var lastLabels: Map<ControlId, String> = emptyMap()
    @Volatile private var lastSynonyms: Map<String, String> = emptyMap()
    @Volatile private var lastExtraSources: Map<ControlId, ControlId> = emptyMap()
    @Volatile private var lastCaptionLabels: Map<String, ControlId> = emptyMap()
    @Volatile private var lastCaptionIcons: Map<String, ControlId> = emptyMap()
    private var lastCaptionLanguage = ""
    @Volatile private var lastCaptionMarkup: Map<ControlId, String> = emptyMap()
    /**
     * Until the first update, labels are treated as shown and icons as hidden.
     */
    @Volatile private var lastShowLabels = true
    @Volatile private var lastShowIcons = false
    /**
     * Null selects the default title table. titlesForControl returns titles in this map's
     * iteration order, so the map type set here decides that order.
     */
    @Volatile var labelTitleMap: Map<String, ControlId>? = null
    @Volatile var groupTitleMap: Map<String, ControlId>? = null
    @Volatile private var fxPackRootUrl: String? = null
    /**
     * Starts at 0. Because it is volatile, every thread reads the latest written value.
     */
    @Volatile private var layoutGeneration = 0
    /** 当前被按住的控件。 */
    private val pressedControls = LinkedHashSet<ControlId>()
    @Volatile private var activeStockPaintIds: Set<ControlId> = emptySet()
    private val lastExtraMotionSource = LinkedHashMap<ControlId, ControlId>()
    private var lastDebugKeepSig = ""
    private var lastDebugSlotSig = ""
    @Volatile private var fxByControl: Map<ControlId, SkinFx> = emptyMap()
    /**
     * These three maps are keyed by control independently, so an id can be present in one and
     * absent from the others.
     */
    private val scrollFrames = LinkedHashMap<ControlId, Int>()
    private val scrollDegrees = LinkedHashMap<ControlId, Float>()
    private val scrollShiftPx = LinkedHashMap<ControlId, Float>()

    /** 未设置时回退到默认的标题 → 控件表。 */
    private fun activeLabelMap(): Map<String, ControlId> =
        labelTitleMap ?: SpecLabelTargets.controlByTitle

    /**
     * Mirrors activeLabelMap: a null groupTitleMap means the default SpecLayoutGroups table, so
     * setting it back to null restores the default.
     */
    private fun activeGroupMap(): Map<String, ControlId> =
        groupTitleMap ?: SpecLayoutGroups.controlByTitle

    /** 指向该控件的全部标题，按表内顺序。 */
    private fun titlesForControl(id: ControlId): List<String> =
        activeLabelMap().filter { it.value == id }.keys.toList()
}
