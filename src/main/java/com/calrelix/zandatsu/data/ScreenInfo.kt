package com.calrelix.zandatsu.data

import android.content.Context
import android.view.WindowManager

object ScreenInfo {
    /** длинная сторона экрана, px */
    var long = 0
        private set
    /** короткая сторона экрана, px */
    var short = 0
        private set

    private val HEIGHTS = listOf(
        360 to InternalResolution.P360,
        540 to InternalResolution.P540,
        720 to InternalResolution.P720,
        1080 to InternalResolution.P1080,
        1440 to InternalResolution.P1440,
        2160 to InternalResolution.P2160
    )

    /**
     * Размер берётся из maximumWindowMetrics; если получить его не удалось —
     * из width/heightPixels в displayMetrics.
     */
    fun init(context: Context) {
        val dm = context.resources.displayMetrics
        val bounds = try {
            // maximumWindowMetrics needs API 30; on older platforms the call throws, and display
            // metrics are used instead.
            context.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        } catch (_: Throwable) { null }
        val w = bounds?.width() ?: dm.widthPixels
        val h = bounds?.height() ?: dm.heightPixels
        // Sorting by length keeps long and short the same in either orientation.
        long = maxOf(w, h)
        short = minOf(w, h)
    }

    /** первая высота не меньше короткой стороны. пока init не вызван (short==0) — дефолт 720. */
    fun matchedResolution(): InternalResolution =
        if (short <= 0) InternalResolution.P720
        else HEIGHTS.firstOrNull { it.first >= short }?.second ?: InternalResolution.P2160

    /** реальный аспект: 16:9 / 20:9 / 21:9. */
    fun ratioLabel(): String = ratioLabel(long, short)
    fun ratioLabel(longSide: Int, shortSide: Int): String {
        if (shortSide <= 0) return "21:9"
        val r = longSide.toFloat() / shortSide.toFloat() * 9f
        // Example: 2400x1080 gives 20.0 and the label "20:9"; 2340x1080 gives 19.5 and the label
        // "19.5:9".
        val rounded = Math.round(r * 2f) / 2f  // шагом 0.5
        return (if (rounded % 1f == 0f) rounded.toInt().toString() else rounded.toString()) + ":9"
    }

    /** шире 16:9 (с небольшим допуском). */
    val widerThan16x9: Boolean
        get() = short > 0 && long.toFloat() / short.toFloat() > 1.7977778f
}
