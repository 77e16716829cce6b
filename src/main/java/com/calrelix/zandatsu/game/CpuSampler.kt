package com.calrelix.zandatsu.game

import java.io.File
import java.util.Locale

object CpuSampler {

    private const val PERIOD_MS = 5000L
    // ticks de CPU por segundo (_SC_CLK_TCK). util = ticks consumidos no
    // periodo / ticks por segundo / segundos reais, em % de um nucleo.
    private const val TICKS_PER_S = 100.0

    @JvmStatic
    fun start() {
        if (running) return
        running = true
        Thread(
            {
                var prev = sample()
                var prevNs = System.nanoTime()
                while (running) {
                    try {
                        Thread.sleep(PERIOD_MS)
                    } catch (e: InterruptedException) {
                        break
                    }
                    val cur = sample()
                    val nowNs = System.nanoTime()
                    // Uses the measured elapsed time rather than PERIOD_MS, because sleep and the
                    // sampling can run longer than the period.
                    val realS = (nowNs - prevNs) / 1e9

                    val deltas = cur.entries.mapNotNull { (tid, c) ->
                        val p = prev[tid] ?: return@mapNotNull null
                        // A thread that used 50 ticks over a 5 s period gives 50 / 100 / 5 * 100 =
                        // 10% of one core, so a figure above 100 means more than one core.
                        val util = ((c.second - p.second) / TICKS_PER_S / realS) * 100.0
                        // Threads under 3% are left out of both the top list and the total, so the
                        // total counts only the busier threads.
                        if (util < 3.0) return@mapNotNull null
                        c.first to util
                    }.sortedByDescending { it.second }

                    val totalUtil = deltas.sumOf { it.second }
                    // so as 8 threads de maior peso entram na linha; o total conta todas
                    val top = deltas.take(8)
                    val line = String.format(
                        Locale.ROOT, "cpu %.0fs total %.0f%% (de 1 nucleo): %s",
                        realS,
                        totalUtil,
                        top.joinToString(" | ") { (n, u) ->
                            String.format(Locale.ROOT, "%s %.0f%%", n, u)
                        },
                    )
                    NativeGameState.logLine(line)
                    // The current sample becomes the baseline, so each line covers only the last
                    // period.
                    prev = cur
                    prevNs = nowNs
                }
            },
            "SwordManCpu",
        ).apply {
            // As a daemon thread it never keeps the process alive.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    @Volatile
    private var running = false

    // tid -> ("nome/tid", ticks de utime+stime)
    private fun sample(): Map<Int, Pair<String, Long>> {
        val out = HashMap<Int, Pair<String, Long>>()
        File("/proc/self/task").listFiles()?.forEach { taskDir ->
            val tid = taskDir.name.toIntOrNull() ?: return@forEach
            try {
                val raw = File(taskDir, "stat").readText()
                // formato "tid (name) state ...". nome pode ter
                // espacos/parenteses, entao corta no ultimo ')' em vez de split
                // simples.
                val nameStart = raw.indexOf('(')
                val nameEnd = raw.lastIndexOf(')')
                val name = raw.substring(nameStart + 1, nameEnd)
                // The +2 skips the ')' and the following space, so rest[0] is the state field.
                val rest = raw.substring(nameEnd + 2).split(' ')
                // rest[0]=state rest[1]=ppid rest[2]=pgrp ... rest[11]=utime rest[12]=stime
                val ticks = rest[11].toLong() + rest[12].toLong()
                out[tid] = "$name/$tid" to ticks
            } catch (_: Exception) {
                // thread encerrou entre o listFiles e o readText
            }
        }
        return out
    }
}
