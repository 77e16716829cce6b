/*
 * Reports what the default display can do and what refresh rate the app wants.
 * maxRefreshHz(Context) resolves the default display and hands it to maxRefreshHz(Display), which
 * supports120 then compares against MIN_120_HZ. pickMode uses the same threshold as the lower edge
 * of its fallback band. Lookups that fail fall back to 60.
 */
package com.calrelix.zandatsu.data

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.WindowManager
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object DisplayRates {

    private fun display(context: Context): Display? {
        @Suppress("DEPRECATION")
        return (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
    }

    @JvmStatic
    fun maxRefreshHz(context: Context): Float = display(context)?.let(::maxRefreshHz) ?: 60f

    @JvmStatic
    fun maxRefreshHz(d: Display): Float = try {
        val cur = d.mode
        d.supportedModes
            .filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
            .maxOfOrNull { it.refreshRate } ?: d.refreshRate
    } catch (e: RuntimeException) {
        60f
    }

    @JvmStatic
    fun supports120(context: Context): Boolean = maxRefreshHz(context) >= MIN_120_HZ

    /**
     * Set below 120 so a panel reporting slightly under 120 Hz still counts.
     */
    const val MIN_120_HZ = 110f

    @JvmStatic
    fun pickMode(d: Display, hz: Int): Display.Mode? {
        val cur = d.mode
        val same = d.supportedModes
            .filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
        // Exact match within 1 Hz first, e.g. hz=90 picks a 90.0 mode.
        same.firstOrNull { abs(it.refreshRate - hz) < 1f }?.let { return it }
        if (hz < 100) return null
        // For hz ≥ 100 without an exact match, take the fastest mode from 110 to 125 Hz: hz=144 on
        // modes 60 and 120 returns 120.
        return same.filter { it.refreshRate in MIN_120_HZ..125f }.maxByOrNull { it.refreshRate }
    }

    fun isWiderThan16x9(context: Context): Boolean {
        val dm = context.resources.displayMetrics
        var w = dm.widthPixels
        var h = dm.heightPixels
        // Window bounds replace displayMetrics when available; any failure keeps the
        // displayMetrics size.
        try {
            val wm = context.getSystemService(WindowManager::class.java)
            val b = wm.maximumWindowMetrics.bounds
            w = b.width()
            h = b.height()
        } catch (e: Throwable) { }
        val long = max(w, h).toFloat()
        val short = min(w, h).toFloat().coerceAtLeast(1f)
        // The 0.02 margin keeps 1920x1080 (1.778) out, while 2400x1080 (2.22) passes.
        return long / short > 16f / 9f + 0.02f
    }

    @JvmStatic
    fun wantedHz(context: Context): Int {
        return try {
            // AppPaths must be initialised before GameConfig.load; any exception yields 60.
            AppPaths.init(context)
            val cfg = GameConfig.load()
            // 60 FPS + zerofg → display em 120.
            if (cfg.zerofgMode != "off" && cfg.frameRate == 60) 120
            else cfg.frameMode.outputHz
        } catch (e: Exception) {
            60
        }
    }
}
