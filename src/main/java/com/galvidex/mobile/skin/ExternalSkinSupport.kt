/*
 * Turns a skin pack read through SkinPackCodec into an ExternalSkinRuntime, and converts the
 * pack's panel tokens into Compose SkinTokens. loadRuntime needs both the manifest and the stage
 * file. Motion and fx JSON are optional, and parse failures in them become empty maps.
 * toSkinTokens parses seven CSS colors, each with its own fallback, and derives every other token
 * from those colors or from constants. Built-in skins use a bundled asset page chosen by skin code
 * instead.
 */
package com.galvidex.mobile.skin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.preset.SkinPackCodec
import com.galvidex.mobile.preset.SkinPanelTokens
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.KeyFinish
import com.galvidex.mobile.ui.theme.SkinTokens

/**
 * Returns null only when the manifest or stage file is missing, so a pack holding just those two
 * still loads, with empty maps and default values for the rest.
 */
fun SkinPackCodec.loadRuntime(id: String): ExternalSkinRuntime? {
    val manifest = loadManifest(id) ?: return null
    val stage = stageFile(id)
    if (!stage.exists()) return null
    // A missing motion file is treated as an empty JSON object, and runCatching turns malformed
    // JSON into an empty map rather than a failed load.
    val motionJson = loadMotionJson(id) ?: "{}"
    val motions = runCatching { SpecMotionJson.parseMap(motionJson) }.getOrDefault(emptyMap())
    val fxJson = loadFxJson(id)
    // The fx file gets the same treatment: absent or unparseable input yields an empty map.
    val fx = fxJson?.let { runCatching { SkinFxJson.parseMap(it) }.getOrDefault(emptyMap()) }
        ?: emptyMap()
    val dir = skinDir(id)
    // packRootUrl trims all trailing slashes and appends exactly one, so relative asset paths can
    // be joined directly.
    return ExternalSkinRuntime(
        id = id,
        name = manifest.name.ifBlank { id },
        stageUrl = stage.toURI().toString(),
        packRootUrl = dir.toURI().toString().trimEnd('/') + "/",
        motions = motions,
        fx = fx,
        groups = loadTitleMap(id, "groups.json"),
        labels = loadTitleMap(id, "labels.json"),
        panelTokens = manifest.panelTokens,
        defaultLayout = loadLayout(id),
        icons = loadTitleMap(id, "icons.json"),
    )
}

fun parseCssColor(raw: String, fallback: Color = Color.Gray): Color {
    val s = raw.trim()
    // Any exception from parseColor, such as an unknown name or malformed hex, returns fallback
    // instead of propagating.
    return try {
        when {
            s.startsWith("#") && s.length == 7 -> Color(android.graphics.Color.parseColor(s))
            s.startsWith("#") && s.length == 9 -> Color(android.graphics.Color.parseColor(s))
            else -> Color(android.graphics.Color.parseColor(s))
        }
    } catch (e: Exception) {
        fallback
    }
}

/**
 * keyFill reuses panelFill and keyFillPressed reuses bgBottom, while radii, shadow, border and
 * finish are fixed; anchor only sets the skin field.
 */
fun SkinPanelTokens.toSkinTokens(anchor: ControllerSkin = ControllerSkin.CLAY): SkinTokens {
    val bgTop = parseCssColor(bgTop, Color(0xFFE0DEDA))
    val bgBottom = parseCssColor(bgBottom, Color(0xFFCECCC7))
    val textPrimary = parseCssColor(textPrimary, Color(0xFF2A2927))
    val textMuted = parseCssColor(textMuted, Color(0xFF5A5751))
    val accent = parseCssColor(accent, Color(0xFFE2531B))
    val panelFill = parseCssColor(panelFill, Color(0xFFEFEDE9))
    val scrim = parseCssColor(scrim, Color(0x99000000))
    return SkinTokens(
        skin = anchor,
        bgTop = bgTop,
        bgBottom = bgBottom,
        panelFill = panelFill,
        panelRadius = 24.dp,
        keyFill = panelFill,
        keyFillLight = bgTop,
        keyFillPressed = bgBottom,
        keyGradient = listOf(bgTop, bgBottom),
        keyRadiusPill = 24.dp,
        keyRadiusBlock = 18.dp,
        keyBorderWidth = 0.dp,
        keyBorder = Color.Transparent,
        textPrimary = textPrimary,
        textMuted = textMuted,
        accent = accent,
        accentOn = Color.White,
        needle = accent,
        groove = bgBottom,
        wheelSeat = bgBottom,
        wheelCap = panelFill,
        dropShadow = Color(0x38000000),
        dropY = 6.dp,
        dropBlur = 14.dp,
        innerTop = Color.White.copy(alpha = 0.5f),
        innerBottom = Color.Black.copy(alpha = 0.2f),
        scrim = scrim,
        chip = bgBottom,
        finish = KeyFinish.FLAT,
    )
}

fun stageUrlForBuiltin(skin: ControllerSkin): String =
    "file:///android_asset/spec/stages/${skin.code}.html"
