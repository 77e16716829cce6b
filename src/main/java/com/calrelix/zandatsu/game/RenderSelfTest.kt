package com.calrelix.zandatsu.game

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.widget.Toast
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.AppPaths
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.data.LogExporter
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale

/**
 * Autoteste de renderização sobre a superfície do jogo.
 *
 * Passa pelos modos de apresentação (filtro e AA) com cvars ao vivo via [NativeGameState]: cada
 * passo espera o jogo assentar, conta os quadros de uma janela fixa e fotografa a [surface] com
 * PixelCopy. Um passo passa quando as cvars foram aceitas, a foto saiu e não é uma cor só e, com
 * [live] (o jogo a correr, sem freeze), quando houve quadros na janela. As linhas vão para
 * logs/selftest.txt e para o [AppLog], as fotos para logs/selftest_NN_nome.jpg; no fim voltam as
 * cvars gravadas no TOML, os logs são exportados e [onDone] corre na main thread.
 */
class RenderSelfTest(
    private val activity: Activity,
    private val surface: SurfaceView,
    private val live: Boolean,
    private val onDone: () -> Unit,
) {
    private class Step(val name: String, val cvars: Map<String, String>)

    /** What a photo of the surface showed. */
    private class Shot(val varied: Boolean, val luma: Int)

    private val main = Handler(Looper.getMainLooper())
    private val cfg = GameConfig.load()
    private val steps = buildList {
        // The first step measures the settings as they are.
        add(Step("atual", emptyMap()))
        add(Step("bilinear", mapOf("present_effect" to "bilinear")))
        add(Step("cas", mapOf("present_effect" to "cas")))
        add(Step("fsr", mapOf("present_effect" to "fsr")))
        // AA is offered only without Renut, as in the menu's video tab.
        if (!cfg.useRenut) add(Step("fxaa", mapOf("swap_post_effect" to "fxaa")))
    }
    private val lines = ArrayList<String>()
    private var failures = 0

    fun start() {
        toast(R.string.selftest_start)
        note("autoteste ${if (live) "ao vivo" else "parado"} - ${Date()} - ${steps.size} passos")
        note("present: " + NativeGameState.presentInfo().ifEmpty { "-" })
        runStep(0)
    }

    private fun runStep(i: Int) {
        // Past the last step, or once the game is closing, the test ends.
        if (i >= steps.size || activity.isFinishing || activity.isDestroyed) {
            finish()
            return
        }
        val step = steps[i]
        toast(R.string.selftest_step)
        val applied = step.cvars.isEmpty() || NativeGameState.setCvars(step.cvars, false)
        main.postDelayed({
            val first = NativeGameState.frames()
            main.postDelayed({
                val frames = NativeGameState.frames() - first
                val out = File(AppPaths.logsDir, "selftest_%02d_%s.jpg".format(Locale.ROOT, i + 1, step.name))
                capture(out) { shot ->
                    val ok = applied && shot != null && shot.varied && (!live || frames > 0)
                    if (!ok) failures++
                    note("passo %d %-8s %-5s %5.1f fps  cvars %s  imagem %s".format(Locale.ROOT,
                        i + 1, step.name, if (ok) "ok" else "FALHA", frames * 1000.0 / WINDOW_MS,
                        if (applied) "ok" else "recusadas",
                        when {
                            shot == null -> "falhou"
                            !shot.varied -> "uniforme (luma ${shot.luma}) ${out.name}"
                            else -> "luma ${shot.luma} ${out.name}"
                        }))
                    runStep(i + 1)
                }
            }, WINDOW_MS)
        }, SETTLE_MS)
    }

    /** Puts the saved settings back, writes the results and exports the logs. */
    private fun finish() {
        val restore = buildMap {
            put("present_effect", cfg.presentEffect)
            if (!cfg.useRenut) put("swap_post_effect", cfg.fxaa)
        }
        NativeGameState.setCvars(restore, false)
        val ok = failures == 0
        note(if (ok) "resultado: ok" else "resultado: $failures passo(s) com falha")
        toast(R.string.selftest_exporting)
        val text = lines.joinToString("\n") + "\n"
        Thread {
            try {
                AppPaths.logsDir.mkdirs()
                File(AppPaths.logsDir, "selftest.txt").writeText(text)
            } catch (e: Exception) {
                AppLog.w("selftest", "selftest.txt", e)
            }
            try {
                AppLog.i("selftest", "logs exportados: Download/" + LogExporter.export(activity))
            } catch (e: Exception) {
                AppLog.e("selftest", "exportar logs falhou", e)
            }
            main.post {
                toast(if (ok) R.string.selftest_done else R.string.selftest_done_fail)
                onDone()
            }
        }.start()
    }

    private fun note(line: String) {
        lines += line
        AppLog.i("selftest", line)
        NativeGameState.logLine("selftest: $line")
    }

    private fun toast(res: Int) = Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()

    /**
     * Photo of the surface at half size, saved as JPEG; [done] gets on the main thread what it
     * showed, or null when the copy failed.
     */
    private fun capture(out: File, done: (Shot?) -> Unit) {
        val w = surface.width / 2
        val h = surface.height / 2
        if (w <= 0 || h <= 0) { done(null); return }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val thread = HandlerThread("SwordManSelfTestShot").apply { start() }
        try {
            PixelCopy.request(surface, bmp, { result ->
                val shot = if (result == PixelCopy.SUCCESS) try {
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                    measure(bmp)
                } catch (e: Exception) {
                    AppLog.w("selftest", "foto ${out.name}", e); null
                } else null
                thread.quitSafely()
                main.post { done(shot) }
            }, Handler(thread.looper))
        } catch (e: Exception) {
            thread.quitSafely()
            AppLog.w("selftest", "PixelCopy", e)
            done(null)
        }
    }

    /**
     * Samples a 16x16 grid: the average luma, and whether the samples differ by more than
     * [MIN_SPREAD], which a blank or single-colour frame does not.
     */
    private fun measure(bmp: Bitmap): Shot {
        var sum = 0
        var lo = 255
        var hi = 0
        for (gy in 0 until GRID) for (gx in 0 until GRID) {
            val c = bmp.getPixel(gx * (bmp.width - 1) / (GRID - 1), gy * (bmp.height - 1) / (GRID - 1))
            val luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            sum += luma
            if (luma < lo) lo = luma
            if (luma > hi) hi = luma
        }
        return Shot(hi - lo > MIN_SPREAD, sum / (GRID * GRID))
    }

    private companion object {
        /** Time for the game to settle after a change, then the measured window. */
        const val SETTLE_MS = 1500L
        const val WINDOW_MS = 2000L
        const val GRID = 16
        const val MIN_SPREAD = 8
    }
}
