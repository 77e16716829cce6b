/*
 * Turns the end of the previous game session into a CrashReport, or null when there is nothing to
 * show. lastGameExit first looks for a GPU reset marker file, then matches the newest Android exit
 * record of the ":game" process against the stored session state and time. prefs.lastCrashShown
 * keeps the timestamp of the last reported exit or marker, so each one is reported at most once.
 * Reports carry a tail of error-looking run-log lines followed by the newest app log lines.
 */
package com.calrelix.zandatsu.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.calrelix.zandatsu.drivers.DriverRepository
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

object CrashReports {

    private const val GAME_PROCESS_SUFFIX = ":game"
    /**
     * Each hint is matched case-insensitively anywhere in a line, so a short fragment also matches
     * longer words that contain it.
     */
    private val ERROR_HINTS = listOf(
        " E ", "[E]", "error", "erro", "fatal", "fail", "falh",
        "abort", "crash", "unregistered", "vk_error"
    )

    /**
     * Calls run one at a time, so two callers cannot both pass the lastCrashShown check for the
     * same exit.
     */
    @Synchronized
    fun lastGameExit(context: Context, prefs: LauncherPrefs): CrashReport? {
        JobSerialGuard.checkLastSession()

        // A GPU reset marker takes priority; when it yields a report, the exit history is not
        // read.
        gpuReset(prefs)?.let { return it }

        val lastState = SessionState.read()
        // Only sessions last recorded as STARTING or RUNNING are examined; any other state returns
        // null.
        if (lastState != SessionState.State.STARTING &&
            lastState != SessionState.State.RUNNING
        ) return null
        val ts = SessionState.time()
        val am = context.getSystemService(ActivityManager::class.java) ?: return null

        // Asks for up to 8 recent exits of this package (pid 0 means any process) and keeps the
        // first ":game" exit no older than 2 s before the session time, e.g. session time 10000
        // accepts timestamps from 8000 on.
        val exit = try {
            am.getHistoricalProcessExitReasons(context.packageName, 0, 8)
        } catch (e: Exception) {
            AppLog.w("crash", "sem historico de saidas", e)
            return null
        }.firstOrNull { it.processName.endsWith(GAME_PROCESS_SUFFIX) && it.timestamp >= ts - 2000 }
            ?: return null

        // Skips exits already shown, since lastCrashShown is only ever set to a newer timestamp.
        if (exit.timestamp <= prefs.lastCrashShown) return null

        // A normal end is logged and acknowledged, but lastCrashShown stays unchanged.
        if (!isAbnormal(exit)) {
            AppLog.i("crash", "jogo terminou: ${describe(exit)}")
            SessionState.acknowledge()
            return null
        }

        // Stored before the report is built, so a repeated call returns null for this exit.
        prefs.lastCrashShown = exit.timestamp
        SessionState.acknowledge()

        val driverActive = DriverRepository.activeDir() != null
        // Failed starts are counted only while an alternative driver directory is active; once the
        // returned count reaches LIMIT, the kind becomes DRIVER_BOOT.
        val fails = if (lastState == SessionState.State.STARTING && driverActive) {
            DriverBootFails.increment()
        } else 0

        // The driver limit is checked before the plain STARTING case, which would otherwise match
        // first.
        val kind = when {
            fails >= DriverBootFails.LIMIT -> ErrorKind.DRIVER_BOOT
            lastState == SessionState.State.STARTING -> ErrorKind.NO_BOOT
            else -> ErrorKind.CRASH
        }
        val detail = describe(exit) +
            if (fails > 0) " | driver alternativo: falha $fails/3" else ""

        // Uses the exit time rather than now, so the report time equals the value stored in
        // lastCrashShown.
        val report = CrashReport(kind, detail, tail(), exit.timestamp)
        AppLog.e("crash", "${report.kind}: ${report.detail}")
        return report
    }

    /**
     * Logs an error found outside the exit history; tail(6) gives at most 2 run-log error lines
     * plus 4 app-log lines.
     */
    fun of(kind: ErrorKind, detail: String): CrashReport {
        AppLog.e("erro", "$kind: $detail")
        return CrashReport(kind, detail, tail(6))
    }

    /**
     * Reads a marker whose first line is a millisecond timestamp and whose optional second line is
     * the detail; a missing, unreadable or non-numeric marker gives null.
     */
    private fun gpuReset(prefs: LauncherPrefs): CrashReport? {
        val marker = File(File(AppPaths.appDir, "logs"), "gpu_reset.txt")
        val lines = try {
            if (!marker.isFile) return null
            marker.readLines()
        } catch (_: Exception) {
            return null
        }
        val ts = lines.firstOrNull()?.trim()?.toLongOrNull() ?: return null
        val lastState = SessionState.read()
        val stateTime = SessionState.time()
        // Ignores a marker that was already shown or that was written more than 2 s before the
        // session time.
        if (ts <= prefs.lastCrashShown || ts < stateTime - 2000) return null
        prefs.lastCrashShown = ts
        SessionState.acknowledge()
        var detail = lines.getOrNull(1)?.trim().orEmpty()
        AppLog.e("crash", "GPU_RESET: $detail")

        val vcfg = GameConfig.load()
        // In auto mode with Renut on and no earlier auto failure, a reset tied to the probe, to
        // startup, or within 15 s of the session time records a probe failure and appends a pt, es
        // or English note; e.g. ts 20000 with session time 10000 is 10000 ms, under the limit.
        if (vcfg.renderer == "auto" && vcfg.useRenut && !RenutSupport.autoFailed() &&
            (detail.contains("sonda do Renut") ||
                lastState == SessionState.State.STARTING ||
                ts - stateTime < 15_000L)
        ) {
            RenutSupport.noteProbeFailure()
            AppLog.w("crash", "Renut perdeu a GPU no arranque: o auto passa ao Xenia com este driver")
            val language = Locale.getDefault().language
            detail += "\n\n" + when (language) {
                "pt" ->
                    "O renderizador nativo n\u00e3o funcionou de forma est\u00e1vel com este driver: " +
                        "o modo autom\u00e1tico passa a usar o Emulado. Voc\u00ea pode escolh\u00ea-lo de novo em Desempenho."
                "es" ->
                    "El renderizador nativo no funcion\u00f3 de forma estable con este driver: " +
                        "el modo autom\u00e1tico pasa a usar el Emulado. Puedes volver a elegirlo en Rendimiento."
                else ->
                    "The native renderer did not run stably with this driver: " +
                        "automatic mode now uses Emulated. You can choose it again in Performance."
            }
        }

        // Runs only while hangGuard() is false, and then records the hang and appends a localized
        // note.
        if (detail.contains("kgsl") && vcfg.useRenut &&
            RenutSupport.turnip() && !RenutSupport.hangGuard()
        ) {
            RenutSupport.noteHang()
            AppLog.w("crash", "Hang da GPU: marcadores do inicio ligados com este driver")
            val es = Locale.getDefault().language == "es"
            detail += "\n\n" + when {
                es -> "Activamos un modo m\u00e1s estable para este dispositivo. Evita este bloqueo y puede costar cerca de 1 fps."
                Locale.getDefault().language == "pt" ->
                    "Ligamos um modo mais est\u00e1vel para este aparelho. Ele evita esse travamento e pode custar cerca de 1 fps."
                else -> "We turned on a more stable mode for this device. It avoids this hang and may cost about 1 fps."
            }
        }
        // Both notes may end up appended to the same detail.
        return CrashReport(ErrorKind.GPU_RESET, detail, tail(), ts)
    }

    /**
     * Exit-self, user-requested and any unlisted reasons count as normal ends.
     */
    private fun isAbnormal(exit: ApplicationExitInfo): Boolean = when (exit.reason) {
        // signal 9 (SIGKILL) is a normal kill, not a crash
        ApplicationExitInfo.REASON_SIGNALED -> exit.status != 9
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> true
        else -> false
    }

    /**
     * Gives a Portuguese label for the reason plus the system description when it is not blank,
     * e.g. "sinal 6 - text".
     */
    fun describe(exit: ApplicationExitInfo): String {
        val reason = when (exit.reason) {
            ApplicationExitInfo.REASON_CRASH -> "crash (Java)"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash nativo"
            ApplicationExitInfo.REASON_ANR -> "ANR (sem resposta)"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "sem memoria"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "falha ao iniciar"
            ApplicationExitInfo.REASON_SIGNALED -> "sinal ${exit.status}"
            ApplicationExitInfo.REASON_EXIT_SELF -> "saida (${exit.status})"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "fechado pelo utilizador"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "uso excessivo de recursos"
            else -> "motivo ${exit.reason}"
        }
        val sub = exit.description?.takeIf { it.isNotBlank() }?.let { " - $it" } ?: ""
        return reason + sub
    }

    /**
     * Reads only the last 128 KiB, so the first line kept may be cut where the seek lands; blank
     * lines are dropped before the last limit lines are taken, and any error yields an empty list.
     */
    private fun lastLines(file: File, limit: Int): List<String> {
        return try {
            if (!file.isFile) return emptyList()
            val max = 128 * 1024L
            RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                raf.seek((length - max).coerceAtLeast(0))
                // This fits in an Int because it is at most 128 KiB.
                val buffer = ByteArray((length - raf.filePointer).toInt())
                raf.readFully(buffer)
                String(buffer, Charsets.UTF_8).lines().filter { it.isNotBlank() }.takeLast(limit)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Keeps up to lines-4 matching lines from the last 400 run-log lines, then the last 4 app-log
     * lines, each cut to 220 characters; the default 14 gives at most 10 plus 4.
     */
    fun tail(lines: Int = 14): String {
        val out = ArrayList<String>()
        val errors = lastLines(AppPaths.lastRunLog, 400)
            .filter { line -> ERROR_HINTS.any { line.contains(it, true) } }
        errors.takeLast(lines - 4).forEach { out.add(it.take(220)) }
        lastLines(AppPaths.appLog, 4).forEach { out.add(it.take(220)) }
        return out.joinToString("\n")
    }
}
