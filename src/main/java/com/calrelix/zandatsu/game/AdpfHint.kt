package com.calrelix.zandatsu.game

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PerformanceHintManager
import android.os.SystemClock
import android.os.WorkDuration
import com.calrelix.zandatsu.data.AppLog
import java.io.File

/**
 * Dá ao agendador do Android uma dica (ADPF) de QUE THREADS do jogo fazem o quadro e quanto tempo ele
 * levou. Aparelho que não suporta: nada acontece.
 *
 * Fluxo, tudo fora do loop do jogo (só a thread da UI):
 *   1) ESCOLHER: a cada REPICK_MS mede quanto cada tid gastou e pega as MAX_THREADS que mais
 *      trabalharam.
 *   2) REPORTAR: a cada REPORT_MS manda o tempo médio do quadro desde o último report.
 * Se as threads tiverem que mudar e for Android 14+, chama setThreads (troca in-place, sem matar a
 * sessão); senão, fecha e recria.
 */
class AdpfHint(private val context: Context, private val targetNs: Long) {

    private val main = Handler(Looper.getMainLooper())
    private var session: PerformanceHintManager.Session? = null
    private var lastTids: Set<Int> = emptySet()
    private var lastFrames = 0L
    private var lastTime = 0L
    // Em Android 15+, manda WorkDuration com o tempo de GPU por quadro (de gpuStats). Se o aparelho
    // recusar, segue só com o tempo do quadro; o arquivo `adpf-no-gpu` nos arquivos do app força esse modo.
    private var lastGpuUs = 0L
    private var gpuWork = try {
        val d = context.getExternalFilesDir(null)
        // Any error while checking defaults to sending GPU time.
        !(d != null && File(d, "adpf-no-gpu").isFile)
    } catch (e: Throwable) { true }
    // Alvo da sessão. Override: `adpf-target-us` (µs, arquivo nos dados do app).
    private val baseTargetNs = try {
        val d = context.getExternalFilesDir(null)
        val f = if (d != null) File(d, "adpf-target-us") else null
        // The file holds microseconds. Text that isn't a number falls back to targetNs.
        if (f != null && f.isFile) f.readText().trim().toLongOrNull()?.let { it * 1000L } ?: targetNs
        else targetNs
    } catch (e: Throwable) { targetNs }
    private var currentTargetNs = baseTargetNs
    private var loggedUnsupported = false
    private var stopped = false

    /** Começa a escolher as threads depois de delayMs. */
    fun start(delayMs: Long = 20_000) {
        // Below Android 12 nothing is scheduled, so no session is ever made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        main.postDelayed({ pickThreads() }, delayMs)
    }

    fun stop() {
        // The adpf-pick thread may still post after this. The flag makes that late createSession
        // return.
        stopped = true
        main.removeCallbacksAndMessages(null)
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) session?.close() } catch (_: Throwable) {}
        session = null
    }

    /** Threads of the process com o tempo de CPU acumulado agora (via /proc/self/task/<tid>/stat). */
    private fun cpuTimes(): Map<Int, Long> {
        val out = HashMap<Int, Long>()
        val dirs = File("/proc/self/task").listFiles() ?: return out
        for (dir in dirs) {
            val tid = dir.name.toIntOrNull() ?: continue
            try {
                val line = File(dir, "stat").readText()
                // campos depois do (nome): o 14o é utime, o 15o é stime, mas o nome pode ter ") " então recorta o sufixo
                val rest = line.substring(line.lastIndexOf(')') + 2).split(' ')
                out[tid] = rest[11].toLong() + rest[12].toLong() // índices 13/14 da linha toda = 11/12 depois do ')'
            } catch (_: Exception) {}
        }
        return out
    }

    private fun pickThreads() {
        if (stopped) return
        Thread({
            val a = cpuTimes()
            SystemClock.sleep(3000)
            val b = cpuTimes()
            // A thread that appears only in the second sample gets a delta of 0 and is dropped.
            // Threads that exited during the window are absent from b, so they can't be picked.
            val top = b.map { (tid, t) -> tid to (t - (a[tid] ?: t)) }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
                .take(MAX_THREADS)
            val chosen = top.map { it.first }
            main.post { createSession(chosen.toIntArray()) }
        }, "adpf-pick").start()
    }

    private fun createSession(tids: IntArray) {
        if (stopped || tids.isEmpty()) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // The repick is scheduled before the same-set check, so the cycle continues while the set
        // is unchanged. An empty pick returns earlier, and no further repick is scheduled.
        main.postDelayed({ pickThreads() }, REPICK_MS)
        if (tids.toSet() == lastTids) return

        val existing = session
        if (existing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                existing.setThreads(tids)
                lastTids = tids.toSet()
                AppLog.i("adpf", "threads trocadas: ${tids.size} ${names(tids)}")
                return
            } catch (t: Throwable) {
                AppLog.i("adpf", "setThreads falhou: ${t.message}")
                // cai no close + recreate
            }
        }
        if (existing != null) {
            // The report loop stops before the close and is posted again at the end. Otherwise two
            // loops would report into one session.
            main.removeCallbacks(reportRunnable)
            runCatching { existing.close() }
            session = null
            // The closed session's threads no longer count, so a later pick of them makes a new one.
            lastTids = emptySet()
        }
        try {
            val mgr = context.getSystemService(PerformanceHintManager::class.java) ?: return
            // A negative rate means the device has no hint support. It is logged only once, since
            // repicks come back here.
            if (mgr.preferredUpdateRateNanos < 0) {
                if (!loggedUnsupported) {
                    AppLog.i("adpf", "sem ADPF neste aparelho (preferredUpdateRateNanos < 0)")
                    loggedUnsupported = true
                }
                return
            }
            val s = mgr.createHintSession(tids, currentTargetNs)
            // A null result also clears the session, so the report loop, if posted, returns at
            // once.
            session = s
            if (s == null) {
                AppLog.i("adpf", "sem sessao (o sistema nao suporta)")
                return
            }
            lastTids = tids.toSet()
            AppLog.i("adpf", "sessao com ${tids.size} threads ${names(tids)}, alvo ${currentTargetNs / 1000} us")
            // Baselines restart here, so the first report only counts frames and GPU time since
            // this session began.
            val start0 = NativeGameState.gpuStats(); lastFrames = start0[0]; lastGpuUs = start0[1]; lastTime = SystemClock.elapsedRealtimeNanos()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                AppLog.i("adpf", if (gpuWork) "quadros com o tempo de GPU (WorkDuration)" else "so o tempo do quadro (adpf-no-gpu)")
            }
            main.postDelayed(reportRunnable, REPORT_MS)
        } catch (t: Throwable) {
            AppLog.i("adpf", "falhou: ${t.message}") // não-fatal: fica sem o hint
        }
    }

    private val reportRunnable = object : Runnable {
        override fun run() {
            val s = session ?: return
            if (stopped) return
            // gpuStats(): [0] = quadros, [1] = tempo de GPU acumulado em µs.
            val st = NativeGameState.gpuStats()
            val frames = st[0]
            val now = SystemClock.elapsedRealtimeNanos()
            val dFrames = frames - lastFrames
            val target = baseTargetNs
            if (target != currentTargetNs) {
                try {
                    s.updateTargetWorkDuration(target)
                    AppLog.i("adpf", "alvo ${target / 1000} us")
                    currentTargetNs = target
                } catch (_: Throwable) {}
            }
            if (dFrames > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // For example, 30 frames in 500 ms gives 500_000_000 / 30 = 16_666_666 ns per
                // frame.
                val avg = (now - lastTime) / dFrames
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && gpuWork) {
                        // Tempo médio de GPU por quadro no intervalo, em ns; abaixo de 1 manda 1 em vez de 0,
                        // pra os CAMPOS de duração serem sempre > 0.
                        val gpuAvg = ((st[1] - lastGpuUs) * 1000 / dFrames).let { if (it < 1) 1L else it }
                        s.reportActualWorkDuration(
                            WorkDuration().apply {
                                // The period is taken to start one average frame before now.
                                setWorkPeriodStartTimestampNanos(now - avg)
                                setActualTotalDurationNanos(avg)
                                setActualCpuDurationNanos(avg) // não medimos o de CPU separado
                                setActualGpuDurationNanos(gpuAvg)
                            }
                        )
                    } else {
                        s.reportActualWorkDuration(avg)
                    }
                } catch (t: Throwable) {
                    // Any failure here, even in the plain-duration path, turns GPU reporting off
                    // for the rest of this object's life.
                    if (gpuWork) {
                        gpuWork = false
                        AppLog.i("adpf", "WorkDuration com GPU recusado (${t.message}); so o tempo do quadro")
                    }
                }
            }
            // Baselines advance even when no frame was counted or the report failed. The next
            // average then covers only the next interval.
            lastFrames = frames
            lastGpuUs = st[1]
            lastTime = now
            main.postDelayed(this, REPORT_MS)
        }
    }

    private fun names(tids: IntArray): String =
        tids.joinToString(separator = ",", prefix = "[", postfix = "]") { threadName(it) }

    private fun threadName(tid: Int): String = try {
        File("/proc/self/task/$tid/comm").readText().trim()
    } catch (_: Exception) { "$tid" }

    private companion object {
        /** Período de um quadro a 60 Hz. */
        const val FRAME_60_NS = 16_666_667L
        const val REPORT_MS = 500L
        const val REPICK_MS = 30_000L
        // Quantas threads entram na sessão, no máximo.
        const val MAX_THREADS = 8
    }
}
