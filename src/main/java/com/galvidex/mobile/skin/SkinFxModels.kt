/*
 * Validates a decoded SkinFxDto into a SkinFx, clamping counts and defaulting fields.
 */
package com.galvidex.mobile.skin

fun SkinFxDto.toSkinFx(): SkinFx? = when (this) {
    is SkinFxDto.HoldSprite -> {
        // A blank sheet or zero frames yields null; fps is clamped, so 0 becomes 1 and 120 becomes
        // 60, and any layout but "vertical" is horizontal.
        if (sheet.isBlank() || frames < 1) null
        else SkinFx.HoldSprite(
            titles = titles,
            sheet = sheet,
            frames = frames,
            fps = fps.coerceIn(1, 60),
            horizontal = layout != "vertical",
        )
    }
    is SkinFxDto.ScrollSprite -> {
        // An empty rotateTitles falls back to titles, and a framesPerTick of 0 becomes 1.
        if (sheet.isBlank() || frames < 1) null
        else SkinFx.ScrollSprite(
            titles = titles,
            sheet = sheet,
            frames = frames,
            horizontal = layout != "vertical",
            rotateTitles = rotateTitles.ifEmpty { titles },
            degreesPerTick = degreesPerTick,
            framesPerTick = framesPerTick.coerceAtLeast(1),
        )
    }
}
