package com.telberel.mydasma

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * One slide of the home carousel: a picture shipped in the app's assets, its bilingual title, and
 * the screen it opens.
 */
internal data class HomeCityHighlight(
    val assetName: String,
    val title: String,
    val titleFilipino: String,
    val destination: String,
)

/** The slides the home shows, in order. */
internal val HomeCityHighlights = listOf(
    HomeCityHighlight("home_highlights/city_hall.png", "Your City Hall and its offices", "Ang City Hall at mga tanggapan", "City Guide:government"),
    HomeCityHighlight("home_highlights/heritage.png", "The story of General Trias", "Ang kasaysayan ng General Trias", "City Guide:about"),
    HomeCityHighlight("home_highlights/transparency.png", "Plans, budgets and reports", "Mga plano, budget at ulat", "City Guide:downloads"),
)

// The carousel wraps around at both ends; with no slides it stays on page 0.
internal fun nextHomeCityHighlight(current: Int, count: Int): Int = if (count <= 0) 0 else (current + 1) % count

internal fun previousHomeCityHighlight(current: Int, count: Int): Int = if (count <= 0) 0 else (current - 1 + count) % count

/** Null when the asset is missing or not an image, so the slide shows without its picture. */
internal fun decodeHomeHighlightBitmap(context: Context, assetName: String): Bitmap? =
    runCatching { context.assets.open(assetName).use(BitmapFactory::decodeStream) }.getOrNull()
