package com.calrelix.zandatsu.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.view.PixelCopy
import com.calrelix.zandatsu.LauncherActivity
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.SessionState
import com.calrelix.zandatsu.drivers.TurnipSupport
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale

/**
 * Varredura do Turnip: a mesma build roda várias configurações, um passo por vez.
 *
 *  - Em cada passo, a build mede o FPS do jogo via [NativeGameState] sobre uma janela fixa de 10 s;
 *    nesse ponto grava a linha do passo (com a foto) e devolve ao menu.
 *
 * Os passos moram em [TurnipSupport]; cada linha também vai para o [AppLog].
 */
object TurnipSweep {

    private const val PREF = "swordman"
    private const val KEY_ACTIVE = "turnip_sweep"

    /** Nome da configuração do passo, gravado no arquivo de medição. */
    const val KEY_LABEL = "turnip_sweep_label"

    /** Duração de cada passo. */
    private const val RUN_MS = 35_000L

    @JvmStatic
    fun isActive(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ACTIVE, false)

    fun start(ctx: Context, appDir: File, set: String = "driver") {
        // The prefix matches both the log file and the step photos, so a new sweep starts with no
        // leftovers from the previous one.
        File(appDir, "logs").listFiles { f -> f.name.startsWith("turnip_sweep") }?.forEach { it.delete() }
        // commit() writes synchronously, so the flags are stored before the process is killed at
        // the end of a step.
        prefs(ctx).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putBoolean("turnip_bisect", true)
            .putInt("turnip_bisect_step", 0)
            .putString("turnip_sweep_set", set)
            .commit()
        append(appDir, "Varredura do Turnip ($set) - ${Date()} - ${steps(ctx).size} passos, ${RUN_MS / 1000} s cada")
    }

    fun stop(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_ACTIVE, false).putBoolean("turnip_bisect", false).putString("turnip_sweep_set", "driver").commit()
    }

    /**
     * Wraps the stored step into 0..size-1, so 7 with 5 steps gives 2, and negative values wrap
     * too.
     */
    fun nextStep(ctx: Context): Int =
        Math.floorMod(prefs(ctx).getInt("turnip_bisect_step", 0), steps(ctx).size)

    fun label(ctx: Context): String =
        prefs(ctx).getString(KEY_LABEL, "?") ?: "?"

    /**
     * Aos 25 s marca o início da janela e, passada a janela (35 s), calcula o FPS do jogo, tira a
     * FOTO, grava a linha e devolve ao menu para o próximo passo. O processo morre ao fim.
     */
    @JvmStatic
    fun arm(activity: Activity, appDir: File) {
        if (!isActive(activity)) return
        val label = label(activity)
        val handler = Handler(Looper.getMainLooper())
        var inicio = 0L
        // Captured in the lambda; the second callback reads the frame counter as it was at 25 s.
        handler.postDelayed({ inicio = NativeGameState.frames() }, 25_000L)
        handler.postDelayed({
            val frames = NativeGameState.frames() - inicio
            // The window runs from 25 s to 35 s, so 10 s; 600 frames give 60.0 fps.
            val fps = frames / 10.0
            // O nome começa pelo número do passo; sem número, a foto fica como passo 99.
            val passo = label.substringBefore(' ').toIntOrNull() ?: 99
            // Step 3 gives turnip_sweep_03.jpg.
            val foto = File(File(appDir, "logs"), "turnip_sweep_%02d.jpg".format(passo))
            capture(activity, foto) { capturou ->
             append(appDir, "passo %-50s %5.1f fps  foto %s".format(Locale.ROOT, label, fps, if (capturou) foto.name else "falhou"))
            SessionState.markEnded(appDir)
            activity.startActivity(Intent(activity, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            activity.finishAndRemoveTask()
            // The 400 ms delay lets the launcher start and the task removal run before the process
            // dies.
            handler.postDelayed({ Process.killProcess(Process.myPid()) }, 400)
            }
        }, RUN_MS)
    }

    fun append(appDir: File, line: String) {
        try {
            val f = logFile(appDir)
            f.parentFile?.mkdirs()
            f.appendText(line + "\n")
        } catch (_: Exception) { /* log é best-effort */ }
        // Runs even when writing the file failed.
        AppLog.i("turnip", line)
    }

    /**
     * The process is killed after every step, so the flags are shared with the next process
     * through these preferences.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_MULTI_PROCESS)

    fun steps(ctx: Context): Array<Array<String>> =
        TurnipSupport.steps(prefs(ctx).getString("turnip_sweep_set", "driver"))

    fun logFile(appDir: File): File = File(File(appDir, "logs"), "turnip_sweep.txt")

    /**
     * Foto da surface do jogo, reduzida para 640x360 e salva como JPEG; [done] recebe se deu certo.
     */
    fun capture(activity: Activity, out: File, done: (Boolean) -> Unit) {
        val surf = GameActivity.gameSurface()
        val w = surf?.width ?: 0
        val h = surf?.height ?: 0
        // Without a surface or with zero size, no thread or bitmap is created.
        if (surf == null || w <= 0 || h <= 0) { done(false); return }
        val thread = HandlerThread("SwordManSweepShot").apply { start() }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val handler = Handler(Looper.getMainLooper())
        try {
            PixelCopy.request(surf, bmp, { result ->
                var ok = false
                if (result == PixelCopy.SUCCESS) {
                    try {
                        FileOutputStream(out).use {
                            // Always 640x360, whatever the surface's aspect ratio.
                            Bitmap.createScaledBitmap(bmp, 640, 360, true)
                                .compress(Bitmap.CompressFormat.JPEG, 85, it)
                        }
                        ok = true
                    } catch (_: Exception) {}
                }
                thread.quitSafely()
                // done always runs on the main thread.
                handler.post { done(ok) }
            }, Handler(thread.looper))
        } catch (_: Exception) {
            thread.quitSafely()
            // Here done runs on the caller's thread.
            done(false)
        }
    }
}
