/*
 * Maps each controller skin to the motion geometry of its layers: for every driven ControlId it
 * gives a SpecMotion naming the layer titles to move and the coordinates they move between. hFader
 * and vFader take a track rectangle and a thumb size, work out the thumb's 0 and 100 end positions
 * along one axis and can attach a Fill over the whole track. Knobs are built directly as
 * SpecMotion.Knob with a pivot point. specMotionsFor is a pure lookup on the skin and holds no
 * shared state.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.ui.theme.ControllerSkin

/** Horizontal fader: the thumb travels along the track's width at a fixed y. */
private fun hFader(thumb: String, readout: String, rest: Int, track: String,
                   trackX: Float, trackY: Float, trackW: Float, trackH: Float,
                   thumbW: Float, thumbH: Float, thumbCY: Float,
                   fill: String?, fillColor: String? = null,
                   fillR: Float = trackH / 2f): SpecMotion.Fader {
    // The travel is the track length minus the thumb width, floored at 0 so an oversized thumb
    // gives both ends the same point; for CLAY L1, 140 - 28 = 112.
    val range = (trackW - thumbW).coerceAtLeast(0f)
    // Value 0 sits at the track's left edge, so CLAY L1 gives at0 = 176 and at100 = 176 + 112 =
    // 288.
    val at0 = trackX
    val at100 = trackX + range
    // A named fill layer wins over a generated colour fill.
    val fillLayer = (fill != null || fillColor != null).let {
        // The fill always covers the full track rectangle; with no named layer the id becomes
        // "__fill_" plus the thumb title, and only then is createColor set. The corner radius
        // defaults to half the track height.
        if (it) SpecMotion.Fill(fill ?: "__fill_$thumb", trackX, trackY, trackW, trackH,
            horizontal = true, createColor = if (fill == null) fillColor else null, borderRadius = fillR) else null
    }
    // The thumb moves only in x: both end points are passed with the same thumbCY.
    return SpecMotion.Fader(listOf(thumb), readout, rest, at0, thumbCY, at100, thumbCY, track,
        trackX, trackY, trackW, trackH, fillLayer)
}

/** Vertical fader: the thumb travels along the track's height at a fixed x. */
private fun vFader(thumb: String, readout: String?, rest: Int, track: String,
                   trackX: Float, trackY: Float, trackW: Float, trackH: Float,
                   thumbW: Float, thumbH: Float, thumbCX: Float,
                   fill: String?, fillColor: String? = null,
                   fillR: Float = trackW / 2f, zeroAtBottom: Boolean = true): SpecMotion.Fader {
    // The travel is the track height minus the thumb height, floored at 0; for BRAUN SCROLL, 268 -
    // 28 = 240.
    val range = (trackH - thumbH).coerceAtLeast(0f)
    val top = trackY
    // bot is where the thumb stops at the bottom of its travel, not the bottom edge of the track.
    val bot = trackY + range
    val at0: Float
    val at100: Float
    // With zeroAtBottom false, BRAUN SCROLL maps 0 to y = 66 and 100 to y = 306. With it true,
    // WORLD DIAL travels 136 - 22 = 114, so 0 is at y = 332 and 100 at y = 218.
    if (zeroAtBottom) { at0 = bot; at100 = top } else { at0 = top; at100 = bot }
    // A named fill layer wins over a generated colour fill.
    val fillLayer = (fill != null || fillColor != null).let {
        // fromBottom follows the same flag, so the fill grows from the same end as value 0. The
        // default radius is half the track width, so CLAY SCROLL gets 66 / 2 = 33.
        if (it) SpecMotion.Fill(fill ?: "__fill_$thumb", trackX, trackY, trackW, trackH,
            horizontal = false, fromBottom = zeroAtBottom,
            createColor = if (fill == null) fillColor else null, borderRadius = fillR) else null
    }
    // Here x stays at thumbCX for both ends, and at0 and at100 are passed in the y slots.
    return SpecMotion.Fader(listOf(thumb), readout, rest, thumbCX, at0, thumbCX, at100, track,
        trackX, trackY, trackW, trackH, fillLayer)
}

/** Motion geometry of each HTML skin, keyed by the control that drives it. */
fun specMotionsFor(skin: ControllerSkin): Map<ControlId, SpecMotion> = when (skin) {

    // Both CLAY faders use a generated colour fill because fill is null. The scroll thumb's travel
    // is only 268 - 188 = 80, from y 66 to 146.
    ControllerSkin.CLAY -> mapOf(
        ControlId.SCROLL to vFader(
            thumb = "滚轮", readout = "值·大小", rest = 48, track = "滚轮槽·大小",
            trackX = 24f, trackY = 66f, trackW = 66f, trackH = 268f,
            thumbW = 50f, thumbH = 188f, thumbCX = 32f,
            fill = null, fillColor = "rgba(226,83,27,0.35)",
            zeroAtBottom = false),
        ControlId.L1 to hFader(
            thumb = "透明·帽", readout = "透明·值", rest = 36, track = "透明·槽",
            trackX = 176f, trackY = 104f, trackW = 140f, trackH = 24f,
            thumbW = 28f, thumbH = 40f, thumbCY = 96f,
            fill = null, fillColor = "#E2531B", fillR = 12f),
        // Cap and pointer rotate together.
        ControlId.DIAL to SpecMotion.Knob(
            rotateTitles = listOf("硬度·帽", "硬度·指针"),
            valueTitle = "值·硬度", pivotX = 222f, pivotY = 262f,
            hubTitle = "硬度·盘身"),
        ControlId.KNOB to SpecMotion.Knob(
            rotateTitles = listOf("缩放·帽", "缩放·指针"),
            valueTitle = "值·缩放", pivotX = 426f, pivotY = 158f,
            hubTitle = "缩放·盘身")
    )

    // CREAM differs from CLAY in how the fill is made: SCROLL uses a generated colour, while L1
    // uses its own named progress layer, so no colour is created for it.
    ControllerSkin.CREAM -> mapOf(
        ControlId.SCROLL to vFader(
            thumb = "08 大小推", readout = "08 大小值", rest = 48, track = "08 大小槽",
            trackX = 24f, trackY = 66f, trackW = 66f, trackH = 268f,
            thumbW = 58f, thumbH = 196f, thumbCX = 28f,
            fill = null, fillColor = "rgba(226,83,27,0.30)",
            zeroAtBottom = false),
        ControlId.L1 to hFader(
            thumb = "08 透明钮", readout = "08 透明值", rest = 36, track = "08 透明槽",
            trackX = 180f, trackY = 101f, trackW = 150f, trackH = 14f,
            thumbW = 28f, thumbH = 26f, thumbCY = 94f,
            fill = "08 透明进度", fillColor = null, fillR = 7f),
        ControlId.DIAL to SpecMotion.Knob(
            rotateTitles = listOf("08 硬度帽", "08 硬度针"),
            valueTitle = "08 硬度值", pivotX = 222f, pivotY = 262f,
            hubTitle = "08 硬度盘"),
        ControlId.KNOB to SpecMotion.Knob(
            rotateTitles = listOf("08 缩放帽", "08 缩放针"),
            valueTitle = "08 缩放值", pivotX = 426f, pivotY = 158f,
            hubTitle = "08 缩放盘")
    )

    // BRAUN has a thin 6-wide track, so the thumb travels most of it: 240 vertically for SCROLL,
    // and 150 - 20 = 130 for L1, from x 180 to 310.
    ControllerSkin.BRAUN -> mapOf(
        ControlId.SCROLL to vFader(
            thumb = "09 大小推", readout = "09 大小值", rest = 48, track = "09 大小轨",
            trackX = 50f, trackY = 66f, trackW = 6f, trackH = 268f,
            thumbW = 38f, thumbH = 28f, thumbCX = 34f,
            fill = null, fillColor = "#E2531B", fillR = 3f,
            zeroAtBottom = false),
        ControlId.L1 to hFader(
            thumb = "09 透明钮", readout = "09 透明值", rest = 36, track = "09 透明轨",
            trackX = 180f, trackY = 103f, trackW = 150f, trackH = 4f,
            thumbW = 20f, thumbH = 20f, thumbCY = 93f,
            fill = "09 透明进", fillColor = null, fillR = 2f),
        // Only the pointer rotates.
        ControlId.DIAL to SpecMotion.Knob(
            rotateTitles = listOf("09 硬度针"), valueTitle = "09 硬度值", pivotX = 222f, pivotY = 262f,
            hubTitle = "09 硬度盘"),
        ControlId.KNOB to SpecMotion.Knob(
            rotateTitles = listOf("09 缩放针"), valueTitle = "09 缩放值", pivotX = 426f, pivotY = 158f,
            hubTitle = "09 缩放盘")
    )

    // Both map keys hold the same Fader object, so both controls move the same thumb and readout.
    // BRUTAL gives no DIAL entry.
    ControllerSkin.BRUTAL -> {
        // One slider drives both L1 and SCROLL.
        val s = hFader(
            thumb = "滑块帽", readout = "滑块值", rest = 64, track = "滑块轨",
            trackX = 282f, trackY = 108f, trackW = 220f, trackH = 10f,
            thumbW = 20f, thumbH = 28f, thumbCY = 99f,
            fill = "滑块充", fillColor = null, fillR = 5f)
        // The knob's first two arguments are positional: the rotating titles, then the value
        // title. The hub layer also appears among the rotating titles.
        mapOf(
            ControlId.L1 to s,
            ControlId.SCROLL to s,
            ControlId.KNOB to SpecMotion.Knob(
                listOf("旋钮盘", "旋钮指针"), "旋钮值", pivotX = 734f, pivotY = 154f,
                hubTitle = "旋钮盘")
        )
    }

    // PAPER drives DIAL with a vertical fader rather than a knob. Both vertical faders have a null
    // readout and travel 210 - 12 = 198, from y 92 to 290.
    ControllerSkin.PAPER -> mapOf(
        ControlId.DIAL to vFader("帽1", null, 57, "轨1", 40f, 92f, 10f, 210f,
            30f, 12f, 30f,
            fill = "充1", fillColor = null, fillR = 5f, zeroAtBottom = false),
        ControlId.SCROLL to vFader("帽2", null, 81, "轨2", 110f, 92f, 10f, 210f,
            30f, 12f, 100f,
            fill = "充2", fillColor = null, fillR = 5f, zeroAtBottom = false),
        ControlId.L1 to hFader("横帽", "大小值", 61, "凹槽", 576f, 92f, 280f, 24f,
            18f, 36f, 86f,
            fill = "横充", fillColor = null, fillR = 12f)
    )

    // The OBSIDIAN slider travels 400 - 26 = 374, from x 240 to 614, and DIAL is a knob pivoting
    // at (162, 184).
    ControllerSkin.OBSIDIAN -> mapOf(
        ControlId.DIAL to SpecMotion.Knob(
            rotateTitles = listOf("18 左内盘", "18 左指针"),
            valueTitle = "18 值旋转", pivotX = 162f, pivotY = 184f,
            hubTitle = "18 左环"),
        ControlId.SCROLL to hFader("18 横帽", "18 大小值", 60, "18 凹槽",
            240f, 332f, 400f, 18f, 26f, 32f, 325f,
            fill = "18 横充", fillColor = null, fillR = 9f)
    )

    // The RUBBER slider travels 384 - 56 = 328, from x 56 to 384. Its knob rotates three layers
    // together around (560, 338).
    ControllerSkin.RUBBER -> mapOf(
        ControlId.SCROLL to hFader("20 横帽", "20 大小值", 55, "20 凹槽",
            56f, 262f, 384f, 36f, 56f, 56f, 252f,
            fill = "20 横充", fillColor = null, fillR = 18f),
        ControlId.KNOB to SpecMotion.Knob(
            rotateTitles = listOf("20 旋转 凸起", "20 旋转 指针", "20 旋转 中心"),
            valueTitle = "20 旋转 数值", pivotX = 560f, pivotY = 338f,
            hubTitle = "20 旋转 圆垫")
    )

    // Each SAKURA fader travels 110 - 30 = 80, from y 104 to 184, with value 0 at the top.
    ControllerSkin.SAKURA -> mapOf(
        // Two independent vertical faders.
        ControlId.SCROLL to vFader("21 帽1", null, 42, "21 轨1", 356f, 104f, 10f, 110f,
            30f, 30f, 346f,
            fill = "21 充1", fillColor = null, fillR = 5f, zeroAtBottom = false),
        ControlId.L1 to vFader("21 帽2", null, 100, "21 轨2", 424f, 104f, 10f, 110f,
            30f, 30f, 414f,
            fill = "21 充2", fillColor = null, fillR = 5f, zeroAtBottom = false),
        ControlId.DIAL to SpecMotion.Knob(
            rotateTitles = listOf("21 旋转 内盘", "21 旋转 指针", "21 旋转 中心"),
            valueTitle = "21 旋转 数值", pivotX = 694f, pivotY = 158f,
            hubTitle = "21 旋转 环")
    )

    // WORLD's DIAL passes neither fill nor fillColor, so vFader gives it no fill layer, and its 0
    // end is at the bottom.
    ControllerSkin.WORLD -> mapOf(
        // A ring with no track layer.
        ControlId.SCROLL to SpecMotion.Knob(
            rotateTitles = listOf("22 缩放环"), valueTitle = "22 缩放值", pivotX = 112f, pivotY = 112f,
            hubTitle = null),
        ControlId.DIAL to vFader("22 旋转帽", "22 旋转值", 50, "22 旋转轨", 36f, 218f, 152f, 136f,
            22f, 22f, 81f, fill = null, zeroAtBottom = true)
    )

    // VIBE has no moving controls.
    ControllerSkin.VIBE -> emptyMap()
}
