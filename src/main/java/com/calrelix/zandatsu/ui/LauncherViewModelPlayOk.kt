package com.calrelix.zandatsu.ui

import android.content.Context
import com.calrelix.zandatsu.data.GameLib
import com.calrelix.zandatsu.data.ImportException

/** Garante o jogo pronto antes de abrir: se ja foi preparado, so confere; senao instala agora. Companheiro do [LauncherViewModel]. */
internal suspend fun LauncherViewModel.playOk(context: Context): Boolean {
    // This return is outside the try, so busy is left untouched here.
    if (GameLib.ready(context)) return true                       // ja pronto: segue direto
    // nao foi preparado: prepara agora
    return try {
        GameLib.install(context) { p -> setBusy(importProgress(p)) }
        true
    } catch (e: ImportException) {
        // Only ImportException becomes false; other exceptions propagate to the caller.
        importError(e)
        false
    } finally {
        setBusy(null)
    }
}
