package com.calrelix.zandatsu.ui

import android.app.Application
import android.net.Uri
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.GameFiles
import com.calrelix.zandatsu.data.ImportException
import com.calrelix.zandatsu.data.IsoSource

/** Importa um .iso, alimentando a UI como a importacao da pasta. Companheiro do [LauncherViewModel]. */
internal suspend fun LauncherViewModel.importIso(uri: Uri, ctx: Application) {
    setBusy(Busy(R.string.busy_reading_disc))
    try {
        setImportIssue(null)
        AppLog.i("import", "ISO: $uri")
        // Progress from the ISO read replaces the initial disc label.
        GameFiles.importIso(ctx, uri) { p -> setBusy(importProgress(p)) }
        AppLog.i("import", "ISO importada")
        say(R.string.msg_import_ok)
    } catch (e: ImportException) {
        importError(e)
    } finally {
        setBusy(null)
    }
    // Reached after success or ImportException; any other exception propagates and skips this
    // refresh.
    setInstall(GameFiles.check())
    setStaleBytes(IsoSource.staleBytes())
}
