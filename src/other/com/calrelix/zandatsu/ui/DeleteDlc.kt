package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.DlcFiles

/**
 * Remove um arquivo de DLC e atualiza a lista no model. Recebe explicitamente o nome do
 * arquivo e o model.
 */
internal class DeleteDlc(
    private val file: String,
    private val model: LauncherViewModel,
) {
    fun run() {
        DlcFiles.remove(file)
        AppLog.i("dlc", "removido: $file")
        // The list is re-read after removal so the model matches what remains on disk.
        model.dlcs = DlcFiles.list()
    }
}
