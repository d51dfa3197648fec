/*
 * Builds one fixed lookup from title strings to ControlId values. The map starts as a copy of
 * SpecLabelTargets.controlByTitle and is then extended strictly top to bottom by two local
 * helpers: putAll keeps the first control stored for a title, while putForce replaces whatever is
 * there. So when a title appears more than once, the order of the calls decides which control
 * wins, and moving a putForce above or below a putAll can change the result. Titles not listed
 * return null on lookup.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.ControlId

/**
 * 布局锚点组：按图层标题查找对应的控件。
 */
object SpecLayoutGroups {
    /**
     * Built once, when the object is first used. buildMap returns a read-only Map, so callers
     * cannot add titles at run time and every binding belongs in this block.
     */
    val controlByTitle: Map<String, ControlId> = buildMap<String, ControlId> {
        // Entries copied here are the baseline: a later putAll for the same title leaves them
        // untouched, and only putForce can replace them.
        SpecLabelTargets.controlByTitle.forEach { (title, id) -> put(title, id) }
        // 仅在标题尚未映射时写入，已有映射保持不变。
        fun putAll(id: ControlId, vararg titles: String) {
            // An empty titles list writes nothing. For example, if "抓手·窝" already maps to some
            // control, putAll(ControlId.TOP, "抓手·窝") keeps that earlier control.
            titles.forEach { title ->
                if (!containsKey(title)) put(title, id)
            }
        }
        // 无条件写入，覆盖已有映射。
        fun putForce(id: ControlId, vararg titles: String) {
            // Replaces both copied entries and entries added earlier, so a title set here can only
            // change again through a later putForce.
            titles.forEach { title -> put(title, id) }
        }

        // 十字方向的字符标题强制重绑。
        putForce(ControlId.UP, "十字·字上", "十字·字下", "十字·字左", "十字·字右", "08 字移动", "08 字套索", "08 字吸管", "08 字涂抹", "09 字移动", "09 字套索", "09 字吸管", "09 字涂抹", "字上", "字下", "字左", "字右", "18 字上", "18 字下", "18 字左", "18 字右", "20 字上", "20 字下", "20 字左", "20 字右")
        putAll(ControlId.TOP, "抓手·字")
        putAll(ControlId.L1, "透明·名")
        putAll(ControlId.SCROLL, "名·大小")
        putAll(ControlId.DIAL, "名·硬度")
        putAll(ControlId.KNOB, "名·缩放")
        putAll(ControlId.SHORT, "画笔·字")
        putAll(ControlId.TALL, "橡皮·字")
        putAll(ControlId.PROP, "油漆桶·字")
        putAll(ControlId.N2, "撤销·字")
        putAll(ControlId.N1, "重做·字")
        putAll(ControlId.C4, "条1字")
        putAll(ControlId.C3, "条2字")
        putAll(ControlId.C2, "条3字")
        putAll(ControlId.C1, "条4字")

        // The "__fill_" titles are keys separate from the plain ones. Forcing "__fill_透明·帽" to L1
        // does not touch "透明·帽", which is still left to putAll below.
        putForce(ControlId.SCROLL, "__fill_滚轮", "__fill_08 大小推", "__fill_09 大小推")
        putForce(ControlId.L1, "__fill_透明·帽")

        putAll(ControlId.TOP, "抓手·窝", "抓手·胶囊")
        putAll(ControlId.L1, "透明·槽", "透明·帽", "透明·值")
        putAll(ControlId.SCROLL, "值·大小", "滚轮", "滚轮槽·大小")
        putAll(ControlId.DIAL, "值·硬度", "硬度·座", "硬度·盘身", "硬度·帽", "硬度·指针")
        putAll(ControlId.KNOB, "值·缩放", "缩放·座", "缩放·盘身", "缩放·帽", "缩放·指针")
        putAll(ControlId.UP, "十字·窝", "十字·横", "十字·竖")
        putAll(ControlId.SHORT, "画笔·窝", "画笔·大键")
        putAll(ControlId.TALL, "橡皮·窝", "橡皮·盾键")
        putAll(ControlId.PROP, "油漆桶·窝", "油漆桶·键")
        putAll(ControlId.N2, "撤销·座", "撤销·帽")
        putAll(ControlId.N1, "重做·座", "重做·帽")
        putAll(ControlId.C4, "圆·取消", "窝·取消")
        putAll(ControlId.C3, "圆·合并", "窝·合并")
        putAll(ControlId.C2, "圆·全选", "窝·全选")
        putAll(ControlId.C1, "圆·变换", "窝·变换")

        // The "08" and "09" groups repeat one layout under numbered prefixes. The prefix is part
        // of the key, so "08 画笔" and "09 画笔" are separate entries.
        putAll(ControlId.TOP, "08 抓手", "08 抓手字")
        putAll(ControlId.L1, "08 透明槽", "08 透明钮", "08 透明值", "08 透明进度", "08 透明标")
        putAll(ControlId.SCROLL, "08 大小推", "08 大小值", "08 大小槽", "08 大小标")
        putAll(ControlId.DIAL, "08 硬度盘", "08 硬度帽", "08 硬度针", "08 硬度值", "08 硬度座", "08 硬度标")
        putAll(ControlId.KNOB, "08 缩放盘", "08 缩放帽", "08 缩放针", "08 缩放值", "08 缩放座", "08 缩放标")
        putAll(ControlId.UP, "08 十字窝", "08 十字横", "08 十字竖", "08 十字影横", "08 十字影竖", "08 字移动", "08 字套索", "08 字吸管", "08 字涂抹")
        putAll(ControlId.SHORT, "08 画笔", "08 画笔字")
        putAll(ControlId.TALL, "08 橡皮", "08 橡皮字")
        putAll(ControlId.PROP, "08 油漆桶", "08 油漆桶字")
        putAll(ControlId.N2, "08 圆撤销", "08 撤销", "08 撤销字")
        putAll(ControlId.N1, "08 圆重做", "08 重做", "08 重做字")
        putAll(ControlId.C4, "08 圆取消", "08 取消", "08 取消字")
        putAll(ControlId.C3, "08 圆合并", "08 合并", "08 合并字")
        putAll(ControlId.C2, "08 圆全选", "08 全选", "08 全选字")
        putAll(ControlId.C1, "08 圆变换", "08 变换", "08 变换字")
        putAll(ControlId.TOP, "09 抓手", "09 抓手字")
        putAll(ControlId.L1, "09 透明轨", "09 透明槽", "09 透明钮", "09 透明值", "09 透明进", "09 透明标")
        putAll(ControlId.SCROLL, "09 大小推", "09 大小值", "09 大小轨", "09 大小槽", "09 大小标")
        putAll(ControlId.DIAL, "09 硬度盘", "09 硬度针", "09 硬度值", "09 硬度座", "09 硬度标")
        putAll(ControlId.KNOB, "09 缩放盘", "09 缩放针", "09 缩放值", "09 缩放座", "09 缩放标")
        putAll(ControlId.UP, "09 十字窝", "09 十字横", "09 十字竖", "09 十字影横", "09 十字影竖", "09 字移动", "09 字套索", "09 字吸管", "09 字涂抹")
        putAll(ControlId.SHORT, "09 画笔", "09 画笔字")
        putAll(ControlId.TALL, "09 橡皮", "09 橡皮字")
        putAll(ControlId.PROP, "09 油漆桶", "09 油漆桶字")
        putAll(ControlId.N2, "09 圆撤销", "09 撤销", "09 撤销字")
        putAll(ControlId.N1, "09 圆重做", "09 重做", "09 重做字")
        putAll(ControlId.C4, "09 圆取消", "09 取消", "09 取消字")
        putAll(ControlId.C3, "09 圆合并", "09 合并", "09 合并字")
        putAll(ControlId.C2, "09 圆全选", "09 全选", "09 全选字")
        putAll(ControlId.C1, "09 圆变换", "09 变换", "09 变换字")

        // Titles with a space, such as "字 上", are different keys from "字上". These therefore bind
        // to DOWN, LEFT and RIGHT even though the unspaced forms were forced to UP above.
        putAll(ControlId.UP, "方向 上", "字 上")
        putAll(ControlId.DOWN, "方向 下", "字 下")
        putAll(ControlId.LEFT, "方向 左", "字 左")
        putAll(ControlId.RIGHT, "方向 右", "字 右")
        putAll(ControlId.TOP, "牌 MOVE", "牌字")
        putAll(ControlId.L1, "滑块卡", "滑块帽", "滑块轨", "滑块充", "滑块值", "滑块标签")
        putAll(ControlId.SHORT, "动作 画笔", "画笔中", "画笔英")
        putAll(ControlId.TALL, "动作 橡皮", "橡皮中", "橡皮英")
        putAll(ControlId.V3, "动作 填充", "填充中", "填充英")
        putAll(ControlId.V4, "动作 吸管", "吸管中", "吸管英")
        putAll(ControlId.KNOB, "旋钮卡", "旋钮盘", "旋钮指针", "旋钮脚注", "旋钮值", "旋钮百分", "旋钮标签")
        putAll(ControlId.N2, "键 撤销", "字 撤销")
        putAll(ControlId.N1, "键 重做", "字 重做")
        putAll(ControlId.M1, "键 宏", "字 宏")

        // Unprefixed titles such as "大小值" (bound to L1 below) do not collide with prefixed ones
        // like "18 大小值", which maps to SCROLL.
        putAll(ControlId.DIAL, "轨1", "充1", "帽1", "值1", "标硬度")
        putAll(ControlId.SCROLL, "轨2", "充2", "帽2", "值2", "标缩放")
        putAll(ControlId.UP, "十字横", "十字竖", "字上", "字下", "字左", "字右", "触点", "标方向")
        putAll(ControlId.SHORT, "动作1", "动作1中", "动作1英")
        putAll(ControlId.TALL, "动作2", "动作2中", "动作2英")
        putAll(ControlId.V3, "动作3", "动作3中", "动作3英")
        putAll(ControlId.L1, "横充", "横帽", "大小值", "标大小", "凹槽")
        putAll(ControlId.N2, "键A", "字A")
        putAll(ControlId.N1, "键B", "字B")
        putAll(ControlId.C1, "键C", "字C")
        putAll(ControlId.C2, "键D", "字D")
        putAll(ControlId.M1, "键宏", "字宏")

        // 18 左环模块强制绑定到硬度旋钮。
        putForce(
            ControlId.DIAL, "18 左环", "18 左内盘", "18 左指针",
            "18 刻度上", "18 刻度下", "18 刻度左", "18 刻度右", "18 标旋转", "18 值旋转"
        )
        // The "18 左环" group above is forced to DIAL, but this right group uses putAll. Its "18 字上"
        // to "18 字右" titles were already set to UP by the first putForce, so for them this call
        // changes nothing.
        putAll(
            ControlId.UP, "18 右环", "18 右内盘", "18 右中心点",
            "18 字上", "18 字下", "18 字左", "18 字右", "18 标方向"
        )
        putAll(ControlId.TOP, "18 胶囊1", "18 胶1中")
        putAll(ControlId.SIDE, "18 胶囊2", "18 胶2中")
        putAll(ControlId.SHORT, "18 胶囊3", "18 胶3中")
        putAll(ControlId.SCROLL, "18 横充", "18 横帽", "18 大小值", "18 凹槽")
        putAll(ControlId.C1, "18 小键 硬度", "18 小键字 硬度")
        putAll(ControlId.C2, "18 小键 流量", "18 小键字 流量")
        putAll(ControlId.C3, "18 小键 混合", "18 小键字 混合")

        putAll(ControlId.UP, "20 圆垫", "20 中心凸起", "20 字上", "20 字下", "20 字左", "20 字右", "20 标方向")
        putAll(ControlId.SCROLL, "20 横充", "20 横帽", "20 大小值", "20 凹槽")
        putAll(ControlId.KNOB, "20 旋转 圆垫", "20 旋转 凸起", "20 旋转 指针", "20 旋转 中心", "20 旋转 数值", "20 旋转标签")
        putAll(ControlId.N2, "20 小键 撤销", "20 小键字 撤销")
        putAll(ControlId.N1, "20 小键 重做", "20 小键字 重做")
        putAll(ControlId.PROP, "20 小键 笔刷", "20 小键字 笔刷")
        // These forced bindings override any entries for the same titles taken from the copied
        // map, which putAll would have kept.
        putForce(ControlId.TOP, "20 药丸1", "20 字药1")
        putForce(ControlId.SIDE, "20 药丸2", "20 字药2")
        putForce(ControlId.SHORT, "20 药丸4", "20 字药4")
        putForce(ControlId.C1, "21 圆键1", "21 键1字")
        putForce(ControlId.C2, "21 圆键2", "21 键2字")
        putForce(ControlId.C3, "21 圆键3", "21 键3字")
        putForce(ControlId.C4, "21 圆键4", "21 键4字")

        // In the "21" group, putAll only fills gaps. The forced "21 圆键" titles above are separate
        // keys and stay as they are.
        putAll(ControlId.SCROLL, "21 轨1", "21 充1", "21 帽1", "21 值1", "21 标推子")
        putAll(ControlId.L1, "21 轨2", "21 充2", "21 帽2", "21 值2")
        putAll(ControlId.DIAL, "21 旋转 环", "21 旋转 内盘", "21 旋转 指针", "21 旋转 中心", "21 旋转 数值", "21 标大小")
        putAll(ControlId.N2, "21 圆点1", "21 点1字")
        putAll(ControlId.N1, "21 圆点2", "21 点2字")
        putAll(ControlId.TOP, "21 圆点3", "21 点3字")
        putAll(ControlId.SIDE, "21 小键 流量", "21 小键字 流量")
        putAll(ControlId.SHORT, "21 小键 混合", "21 小键字 混合")
        putAll(ControlId.PROP, "21 小键 大小", "21 小键字 大小")

        // In the "22" group most controls get a single title, so each of these calls adds at most
        // one entry per title, and only if that title is still unmapped.
        putAll(ControlId.SCROLL, "22 缩放环", "22 缩放标", "22 缩放值")
        putAll(ControlId.DIAL, "22 旋转轨", "22 旋转帽", "22 旋转标", "22 旋转值")
        putAll(ControlId.SHORT, "22 画笔")
        putAll(ControlId.TALL, "22 橡皮")
        putAll(ControlId.V4, "22 吸管")
        putAll(ControlId.V3, "22 填充")
        putAll(ControlId.TOP, "22 抓手")
        putAll(ControlId.DOWN, "22 选区")
        putAll(ControlId.L2, "22 魔术棒")
        putAll(ControlId.N2, "22 撤回")
        putAll(ControlId.N1, "22 重做")
        putAll(ControlId.C2, "22 对称")
        putAll(ControlId.C1, "22 变换")
        putAll(ControlId.M1, "22 新建图层")
    }
}
