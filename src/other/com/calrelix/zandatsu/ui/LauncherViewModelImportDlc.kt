/*
 * Imports each URI in turn, showing copy progress through setBusy and collecting the names of
 * failed files; once the indicator is cleared, it reloads the DLC list and reports either the
 * import count or the failures.
 */
package com.calrelix.zandatsu.ui

import android.app.Application
import android.net.Uri
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.DlcFiles
import java.io.IOException

/** Importa pacotes de DLC do 360 e atualiza a lista. Companheiro do [LauncherViewModel]. */
internal suspend fun LauncherViewModel.importDlc(uris: List<Uri>, ctx: Application) {
    // Failures are collected rather than rethrown, so one bad file never stops the rest.
    val bad = mutableListOf<String>()
    var imported = 0
    try {
        uris.forEach { uri ->
            try {
                // Progress is null when total is 0, e.g. 50 of 200 bytes gives 0.25.
                val dlc = DlcFiles.import(ctx, uri) { copied, total, name ->
                    setBusy(Busy(R.string.busy_importing_dlc, name, if (total > 0) copied.toFloat() / total else null))
                }
                AppLog.i("dlc", "importado: ${dlc.file} (${dlc.name}, ${dlc.bytes} bytes)")
                imported++
            } catch (nap: DlcFiles.NotAPackage) {
                AppLog.w("dlc", "nao e um pacote do 360: ${nap.fileName}")
                bad += nap.fileName
            } catch (e: IOException) {
                AppLog.w("dlc", "falhou: ${e.message}")
                bad += (e.message ?: "-")
            }
        }
    } finally {
        // Clears the indicator even if cancellation escapes the loop.
        setBusy(null)
    }
    setDlcs(DlcFiles.list())
    // Any failure shows the error message, even when some imports succeeded.
    if (bad.isEmpty()) say(R.string.msg_dlc_ok, imported) else say(R.string.err_dlc_not_package, bad.joinToString())
}
