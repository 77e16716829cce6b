package com.calrelix.zandatsu.data

import java.io.File

/**
 * Guarda do Job Serial: lê o `swordman_last.log` da última sessão (em `logs/`)
 * e, se tiver a linha "job serial ligado" e um "FATAL guest memory fault",
 * desliga o job serial gravando a marca `job_serial_off.txt`.
 */
object JobSerialGuard {
    private val markerFile get() = File(AppPaths.appDir, "job_serial_off.txt")
    private val checkedFile get() = File(AppPaths.appDir, "job_serial_checked.txt")

    fun tripped(): Boolean = try {
        markerFile.isFile
    } catch (_: Exception) {
        false
    }

    fun reset() {
        try {
            markerFile.delete()
        } catch (_: Exception) {
        }
    }

    /** Olha a ultima sessão uma unica vez (le o log por streaming, sem o carregar
     *  inteiro). Volta `true` se acabou de ficar desligado (crash com ele ligado). Best-effort. */
    @Synchronized fun checkLastSession(): Boolean = try {
        // Already off: nothing is checked again until reset() deletes the marker.
        if (tripped()) {
            false
        } else {
            val f = File(File(AppPaths.appDir, "logs"), "swordman_last.log")
            if (!f.isFile) {
                false
            } else {
                // mtime plus length identifies one log, so an unchanged log is scanned only once.
                val sig = "${f.lastModified()} ${f.length()}"
                val checked = checkedFile
                if (checked.isFile && checked.readText().trim() == sig) {
                    false // este log já foi visto — evita re-avisar
                } else {
                    // The signature is saved before scanning, so a log whose scan throws is not
                    // retried.
                    checked.writeText(sig)
                    var jobOn = false
                    var fault: String? = null
                    f.useLines { lines ->
                        for (line in lines) {
                            // The two lines may appear in either order; the scan stops once both
                            // are found.
                            if (!jobOn && line.contains("job serial ligado")) jobOn = true
                            if (fault == null && line.contains("FATAL guest memory fault")) {
                                // Keeps the text after "FATAL ", cut to 120 characters, for the
                                // marker and the warning.
                                fault = line.substringAfter("FATAL ").take(120)
                            }
                            if (jobOn && fault != null) break
                        }
                    }
                    if (jobOn && fault != null) {
                        markerFile.writeText("$fault\n")
                        AppLog.w("cpu", "job serial desligado: o jogo travou com ele ligado ($fault)")
                        true
                    } else false
                }
            }
        }
    } catch (e: Exception) {
        // Any failure leaves the job serial as it was and reports no trip.
        AppLog.w("cpu", "job serial: falha a ver o log", e)
        false
    }
}
