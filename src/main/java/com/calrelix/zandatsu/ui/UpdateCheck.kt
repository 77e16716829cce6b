package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.update.UpdateChecker

/**
 * Procura uma atualizacao. A automatica e silenciosa; a manual avisa quando
 * nao ha atualizacao e quando a verificacao falha.
 */
internal suspend fun LauncherViewModel.runCheckUpdates(manual: Boolean) {
    // Every path below replaces CHECKING with UP_TO_DATE, AVAILABLE or FAILED.
    setUpdateState(UpdateState.CHECKING)
    try {
        val found = UpdateChecker.check()
        setUpdateInfo(found)
        setUpdateState(if (found == null) UpdateState.UP_TO_DATE else UpdateState.AVAILABLE)

        // A automatica respeita a versao ignorada; a manual nao.
        if (found != null && (manual || prefs.skippedUpdate != found.version)) {
            setShowUpdateDialog(true)
        }
        // An automatic check that finds nothing changes only the state, with no message.
        if (found == null && manual) say(R.string.msg_up_to_date)
    } catch (e: Exception) {
        setUpdateState(UpdateState.FAILED)
        // A verificacao automatica falha em silencio.
        if (manual) say(R.string.err_update_check)
    }
}
