package com.calrelix.zandatsu.ui

import android.content.Context
import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.update.UpdateChecker
import com.calrelix.zandatsu.update.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Baixa o APK da atualizacao (com barra de progresso) e o entrega na thread principal. Companheiro do [LauncherViewModel]. */
internal suspend fun LauncherViewModel.downloadUpdate(info: UpdateInfo, context: Context) {
    setBusy(Busy(R.string.busy_downloading_update, info.version))
    try {
        // Fraction is null when the total size is unknown; 512 of 2048 bytes shows 0.25.
        val file = UpdateChecker.downloadApk(info) { bytes, total ->
            setBusy(Busy(R.string.busy_downloading_update, info.version, if (total > 0) bytes.toFloat() / total else null))
        }
        // Hands the file over on the main thread; failures there also surface as a network error.
        withContext(Dispatchers.Main) { downloadUpdateInner(context, file) }
    } catch (e: Exception) {
        say(R.string.err_network, e.message ?: "-")
    } finally {
        setBusy(null)
    }
}
