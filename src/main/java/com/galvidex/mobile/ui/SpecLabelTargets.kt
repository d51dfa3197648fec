/*
 * Builds one fixed lookup from spec-diagram button titles to the ControlId each title stands for,
 * and a reverse query for the titles of a given id. The map is filled once, when the object
 * initializes, by a series of putAllTitles calls inside buildMap, and is read-only afterwards. The
 * order of those calls matters: a title that is already in the map keeps the id it got first, and
 * buildMap keeps insertion order, so moving a call earlier can change both a title's id and where
 * that title sits in reverse results. titlesFor scans every entry, keeps those whose value equals
 * the id, and returns their keys in insertion order. It returns an empty list for an id that has
 * no titles. Associating the filtered entries by key drops nothing, because map keys are already
 * unique.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.ControlId

/**
 * 规格示意图按钮标题 → [ControlId] 的映射表。
 *
 * [titlesFor] 反向查出某个按钮对应的全部标题。
 */
object SpecLabelTargets {

    /** 按钮标题 → 所属 [ControlId]；同一标题只登记第一次出现的 id。 */
    val controlByTitle: Map<String, ControlId> = buildMap {
        // 抓手·字(TOP)
        putAllTitles(this, ControlId.TOP, "抓手·字", "08 抓手字", "09 抓手字")
        // 透明·名(L1)
        putAllTitles(this, ControlId.L1, "透明·名", "08 透明标", "09 透明标")
        // 名·大小(SCROLL)
        putAllTitles(this, ControlId.SCROLL, "名·大小", "08 大小标", "09 大小标")
        // 名·硬度(DIAL)
        putAllTitles(this, ControlId.DIAL, "名·硬度", "08 硬度标", "09 硬度标")
        // 名·缩放(KNOB)
        putAllTitles(this, ControlId.KNOB, "名·缩放", "08 缩放标", "09 缩放标")
        // 字上(UP)
        putAllTitles(this, ControlId.UP, "十字·字上", "08 字移动", "09 字移动")
        // 字下(DOWN)
        putAllTitles(this, ControlId.DOWN, "十字·字下", "08 字套索", "09 字套索")
        // 字左(LEFT)
        putAllTitles(this, ControlId.LEFT, "十字·字左", "08 字吸管", "09 字吸管")
        // 字右(RIGHT)
        putAllTitles(this, ControlId.RIGHT, "十字·字右", "08 字涂抹", "09 字涂抹")
        // 画笔·字(SHORT)
        putAllTitles(this, ControlId.SHORT, "画笔·字", "08 画笔字", "09 画笔字")
        // 橡皮·字(TALL)
        putAllTitles(this, ControlId.TALL, "橡皮·字", "08 橡皮字", "09 橡皮字")
        // 油漆桶·字(PROP)
        putAllTitles(this, ControlId.PROP, "油漆桶·字", "08 油漆桶字", "09 油漆桶字")
        // 撤销·字(N2)
        putAllTitles(this, ControlId.N2, "撤销·字", "08 撤销字", "09 撤销字")
        // 重做·字(N1)
        putAllTitles(this, ControlId.N1, "重做·字", "08 重做字", "09 重做字")
        // 条1字(C4)
        putAllTitles(this, ControlId.C4, "条1字", "08 取消字", "09 取消字")
        // 条2字(C3)
        putAllTitles(this, ControlId.C3, "条2字", "08 合并字", "09 合并字")
        // 条3字(C2)
        putAllTitles(this, ControlId.C2, "条3字", "08 全选字", "09 全选字")
        // 条4字(C1)
        putAllTitles(this, ControlId.C1, "条4字", "08 变换字", "09 变换字")
        // 字·上(UP)
        putAllTitles(this, ControlId.UP, "字 上")
        // 字·左(LEFT)
        putAllTitles(this, ControlId.LEFT, "字 左")
        // 字·右(RIGHT)
        putAllTitles(this, ControlId.RIGHT, "字 右")
        // 字·下(DOWN)
        putAllTitles(this, ControlId.DOWN, "字 下")
        // 牌字(TOP)
        putAllTitles(this, ControlId.TOP, "牌字")
        // 滑块·标签(L1)
        putAllTitles(this, ControlId.L1, "滑块标签")
        // 画笔·中(SHORT)
        putAllTitles(this, ControlId.SHORT, "画笔中")
        // 橡皮·中(TALL)
        putAllTitles(this, ControlId.TALL, "橡皮中")
        // 填充·中(V3)
        putAllTitles(this, ControlId.V3, "填充中")
        // 吸管·中(V4)
        putAllTitles(this, ControlId.V4, "吸管中")
        // 旋钮·标签(KNOB)
        putAllTitles(this, ControlId.KNOB, "旋钮标签")
        // 字·撤销(N2)
        putAllTitles(this, ControlId.N2, "字 撤销")
        // 字·重做(N1)
        putAllTitles(this, ControlId.N1, "字 重做")
        // 字·宏(M1)
        putAllTitles(this, ControlId.M1, "字 宏")
        // 标·硬度(DIAL)
        putAllTitles(this, ControlId.DIAL, "标硬度")
        // 标·缩放(SCROLL)
        putAllTitles(this, ControlId.SCROLL, "标缩放")
        // 字上(UP)
        putAllTitles(this, ControlId.UP, "字上")
        // 字下(DOWN)
        putAllTitles(this, ControlId.DOWN, "字下")
        // 字左(LEFT)
        putAllTitles(this, ControlId.LEFT, "字左")
        // 字右(RIGHT)
        putAllTitles(this, ControlId.RIGHT, "字右")
        // 动作1中(SHORT)
        putAllTitles(this, ControlId.SHORT, "动作1中")
        // 动作2中(TALL)
        putAllTitles(this, ControlId.TALL, "动作2中")
        // 动作3中(V3)
        putAllTitles(this, ControlId.V3, "动作3中")
        // 标·大小(L1)
        putAllTitles(this, ControlId.L1, "标大小")
        // 字A(N2)
        putAllTitles(this, ControlId.N2, "字A")
        // 字B(N1)
        putAllTitles(this, ControlId.N1, "字B")
        // 字C(C1)
        putAllTitles(this, ControlId.C1, "字C")
        // 字D(C2)
        putAllTitles(this, ControlId.C2, "字D")
        // 字·宏(M1)
        putAllTitles(this, ControlId.M1, "字宏")

        // —— 18 系 ——
        // 标·旋转(DIAL)
        putAllTitles(this, ControlId.DIAL, "18 标旋转")
        // 字·上(UP)
        putAllTitles(this, ControlId.UP, "18 字上")
        // 字·下(DOWN)
        putAllTitles(this, ControlId.DOWN, "18 字下")
        // 字·左(LEFT)
        putAllTitles(this, ControlId.LEFT, "18 字左")
        // 字·右(RIGHT)
        putAllTitles(this, ControlId.RIGHT, "18 字右")
        // 胶1中(TOP)
        putAllTitles(this, ControlId.TOP, "18 胶1中")
        // 胶2中(SIDE)
        putAllTitles(this, ControlId.SIDE, "18 胶2中")
        // 胶3中(SHORT)
        putAllTitles(this, ControlId.SHORT, "18 胶3中")
        // 小键字·硬度(C1)
        putAllTitles(this, ControlId.C1, "18 小键字 硬度")
        // 小键字·流量(C2)
        putAllTitles(this, ControlId.C2, "18 小键字 流量")
        // 小键字·混合(C3)
        putAllTitles(this, ControlId.C3, "18 小键字 混合")

        // —— 20 系 ——
        // 字上(UP)
        putAllTitles(this, ControlId.UP, "20 字上")
        // 字下(DOWN)
        putAllTitles(this, ControlId.DOWN, "20 字下")
        // 字左(LEFT)
        putAllTitles(this, ControlId.LEFT, "20 字左")
        // 字右(RIGHT)
        putAllTitles(this, ControlId.RIGHT, "20 字右")
        // 字药1(TOP)
        putAllTitles(this, ControlId.TOP, "20 字药1")
        // 字药2(SIDE)
        putAllTitles(this, ControlId.SIDE, "20 字药2")
        // 字药4(SHORT)
        putAllTitles(this, ControlId.SHORT, "20 字药4")
        // 旋转标签(KNOB)
        putAllTitles(this, ControlId.KNOB, "20 旋转标签")
        // 小键字·撤销(N2)
        putAllTitles(this, ControlId.N2, "20 小键字 撤销")
        // 小键字·重做(N1)
        putAllTitles(this, ControlId.N1, "20 小键字 重做")
        // 小键字·笔刷(PROP)
        putAllTitles(this, ControlId.PROP, "20 小键字 笔刷")

        // —— 21 系 ——
        // 键1字(C1)
        putAllTitles(this, ControlId.C1, "21 键1字")
        // 键2字(C2)
        putAllTitles(this, ControlId.C2, "21 键2字")
        // 键3字(C3)
        putAllTitles(this, ControlId.C3, "21 键3字")
        // 键4字(C4)
        putAllTitles(this, ControlId.C4, "21 键4字")
        // 标推子(SCROLL)
        putAllTitles(this, ControlId.SCROLL, "21 标推子")
        // 标大小(DIAL)
        putAllTitles(this, ControlId.DIAL, "21 标大小")
        // 点1字(N2)
        putAllTitles(this, ControlId.N2, "21 点1字")
        // 点2字(N1)
        putAllTitles(this, ControlId.N1, "21 点2字")
        // 点3字(TOP)
        putAllTitles(this, ControlId.TOP, "21 点3字")
        // 小键字·流量(SIDE)
        putAllTitles(this, ControlId.SIDE, "21 小键字 流量")
        // 小键字·混合(SHORT)
        putAllTitles(this, ControlId.SHORT, "21 小键字 混合")
        // 小键字·大小(PROP)
        putAllTitles(this, ControlId.PROP, "21 小键字 大小")

        // —— 22 系 ——
        // 画笔/橡皮/吸管/填充
        putAllTitles(this, ControlId.SHORT, "22 画笔")
        // The eraser title goes to TALL, the same id as the earlier "橡皮中" and "橡皮·字" titles.
        // titlesFor(ControlId.TALL) therefore lists "22 橡皮" after those earlier TALL titles,
        // because it follows registration order.
        putAllTitles(this, ControlId.TALL, "22 橡皮")
        // The eyedropper title goes to V4, matching the earlier "吸管中" entry. Up to this point V4
        // has exactly two titles: "吸管中" first, then "22 吸管".
        putAllTitles(this, ControlId.V4, "22 吸管")
        // The fill title goes to V3, after "填充中" and "动作3中". titlesFor(ControlId.V3) returns
        // "填充中", "动作3中" and "22 填充", in that order.
        putAllTitles(this, ControlId.V3, "22 填充")
        // 抓手·字(TOP)
        putAllTitles(this, ControlId.TOP, "22 抓手")
        // 选区·字(DOWN)
        putAllTitles(this, ControlId.DOWN, "22 选区")
        // 魔术棒(L2)
        putAllTitles(this, ControlId.L2, "22 魔术棒")
        // 撤回·字(N2)
        putAllTitles(this, ControlId.N2, "22 撤回")
        // 重做·字(N1)
        putAllTitles(this, ControlId.N1, "22 重做")
        // 对称·字(C2)
        putAllTitles(this, ControlId.C2, "22 对称")
        // 变换·字(C1)
        putAllTitles(this, ControlId.C1, "22 变换")
        // 新建图层·字(M1)
        putAllTitles(this, ControlId.M1, "22 新建图层")
        // 缩放标/旋转标(SCROLL/DIAL)
        putAllTitles(this, ControlId.SCROLL, "22 缩放标", "22 缩放值")
        // Rotation gets two titles, the label and its value readout, both on DIAL. They are
        // appended after every earlier DIAL registration. titlesFor(ControlId.DIAL) ends "…, 标硬度,
        // 18 标旋转, 21 标大小, 22 旋转标, 22 旋转值", which is eight titles in all once the three from the
        // "名·硬度" group come first.
        putAllTitles(this, ControlId.DIAL, "22 旋转标", "22 旋转值")
    }

    /** 把同一 [id] 挂到多个标题上；已登记过的标题不覆盖。 */
    private fun putAllTitles(map: MutableMap<String, ControlId>, id: ControlId, vararg titles: String) {
        // Checking containsKey before writing makes the first registration of a title win, and a
        // later duplicate is ignored without any error. For example, if "字上" were passed again
        // with DOWN, it would stay mapped to UP. The titles are processed left to right, so a
        // repeat inside one call also keeps its first position. An empty vararg adds nothing.
        titles.forEach { if (!map.containsKey(it)) map[it] = id }
    }

    /**
     * 反向查「该 [ControlId] 对应的全部标题」，按登记顺序返回。
     */
    fun titlesFor(id: ControlId): List<String> =
        controlByTitle.entries.filter { it.value == id }.associate { it.key to it.value }.keys.toList()
}
