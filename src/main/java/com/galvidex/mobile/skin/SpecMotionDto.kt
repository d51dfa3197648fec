package com.galvidex.mobile.skin

import com.galvidex.mobile.ui.SpecMotion

fun SpecMotionDto.toSpecMotion(): SpecMotion = when (this) {
    is SpecMotionDto.Fader -> SpecMotion.Fader(
        // thumbTitles first; thumbTitle is appended when not already listed.
        thumbTitles = buildList {
            // Order and any duplicates already in thumbTitles are kept.
            addAll(thumbTitles)
            // Example: ["a","b"] with thumbTitle "b" stays ["a","b"], with "c" it becomes
            // ["a","b","c"], and with null it stays ["a","b"].
            thumbTitle?.let { if (it !in this) add(it) }
        },
        valueTitle = valueTitle,
        restValue = restValue,
        x0 = x0,
        y0 = y0,
        x100 = x100,
        y100 = y100,
        trackTitle = trackTitle,
        stockTrackLeft = stockTrackL,
        stockTrackTop = stockTrackT,
        stockTrackW = stockTrackW,
        stockTrackH = stockTrackH,
        fill = fill?.toFill(),
        scrollTexture = scrollTexture?.toScrollTexture(),
    )
    is SpecMotionDto.Knob -> SpecMotion.Knob(
        rotateTitles = rotateTitles,
        valueTitle = valueTitle,
        pivotX = pivotX,
        pivotY = pivotY,
        degAt0 = degAt0,
        degAt100 = degAt100,
        restValue = restValue,
        hubTitle = hubTitle,
    )
}
