package com.calrelix.zandatsu.diag

import android.content.Context
import com.calrelix.zandatsu.data.AppLog

/** Roda a bateria e chama [onDone] no fim; se algo falhar, registra e encerra o estado. */
internal suspend fun DiagRunner.startRun(context: Context, onDone: () -> Unit) {
    // onDone runs only if the whole battery finishes without throwing.
    try {
        run(context)
        onDone()
    } catch (e: Exception) {
        AppLog.w("diag", "teste de GPU parou", e)
        // Clears running so the guard in run() accepts a new start.
        _state.value = _state.value.copy(running = false)
    }
}
