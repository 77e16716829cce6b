package com.calrelix.zandatsu.ui

import android.app.Application
import android.net.Uri
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.GameFiles
import com.calrelix.zandatsu.data.ImportException
import com.calrelix.zandatsu.data.IsoSource

/** Importa a pasta do disco (arquivos soltos) por SAF. Companheiro do [LauncherViewModel]. */
internal suspend fun LauncherViewModel.importGame(uri: Uri, ctx: Application) {
    setBusy(Busy(R.string.busy_importing))
    try {
        setImportIssue(null)
        AppLog.i("import", "pasta: $uri")
        // Progress callbacks replace the initial busy label.
        GameFiles.importFolder(ctx, uri) { p -> setBusy(importProgress(p)) }
        AppLog.i("import", "pasta importada")
        say(R.string.msg_import_ok)
    } catch (e: ImportException) {
        importError(e)
    } finally {
        setBusy(null)
    }
    // Runs after success or ImportException, so install state refreshes either way; other
    // exceptions skip it.
    setInstall(GameFiles.check())
    setStaleBytes(IsoSource.staleBytes())
}
