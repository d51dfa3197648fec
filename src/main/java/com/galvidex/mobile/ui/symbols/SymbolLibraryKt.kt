/*
 * Draws a symbol as a Compose image. It fetches the raw markup from SymbolLibrary.svgMarkup,
 * forces the ink to white, rasterizes it with AndroidSVG into a square bitmap, and recolors that
 * bitmap at draw time through a ColorFilter tint.
 */
@file:JvmName("SymbolLibraryKt")

package com.galvidex.mobile.ui.symbols

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.PictureDrawable
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caverock.androidsvg.SVG

/**
 * Renders a high-contrast symbol SVG as a bitmap with currentColor replaced by white so it can
 * be tinted with any color via ColorFilter.
 */
@Composable
fun KeySymbolImage(
    symbolId: String,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Bitmap.createBitmap rejects zero dimensions, so a size of 0.dp, which rounds to 0 px, is
    // raised to 1 px.
    val px = with(density) { size.roundToPx() }.coerceAtLeast(1)
    // The cache is keyed on symbolId and px only, so a color change reuses the same bitmap and
    // only the tint is redrawn.
    val bitmap = remember(symbolId, px) {
        val whiteMarkup = SymbolLibrary.svgMarkup(context, symbolId)
            ?.replace("currentColor", "#FFFFFF") ?: return@remember null
        runCatching {
            val svg = SVG.getFromString(whiteMarkup)
            // Overriding the document size makes the SVG scale to fill the px-by-px square.
            svg.documentWidth = px.toFloat()
            svg.documentHeight = px.toFloat()
            val drawable = PictureDrawable(svg.renderToPicture(px, px))
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, px, px)
            drawable.draw(canvas)
            bmp.asImageBitmap()
        }.getOrNull()
    }
    // When the markup is missing or rendering fails, nothing is drawn and no placeholder takes the
    // space.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = symbolId,
            modifier = modifier,
            colorFilter = ColorFilter.tint(color)
        )
    }
}
