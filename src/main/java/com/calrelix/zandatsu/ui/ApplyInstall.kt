package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.GameFiles
import com.calrelix.zandatsu.data.ImportProgress
import com.calrelix.zandatsu.data.IsoSource

/**
 * Executa a verificacao (cheap ou profunda) e aplica o resultado no model. Recebe os parametros
 * explicitamente (modo e model).
 */
internal class ApplyInstall(
    private val fullHash: Boolean,
    private val model: LauncherViewModel,
) {
    fun run() {
        if (fullHash) model.busy = Busy(R.string.busy_verifying)
        val install = try {
            GameFiles.check { progress ->
                if (progress is ImportProgress.Hashing && fullHash) {
                    // Total is floored at 1 so a zero total cannot divide by zero; 50 of 200 gives
                    // 0.25.
                    model.busy = Busy(R.string.busy_verifying, progress.file, progress.done.toFloat() / progress.total.coerceAtLeast(1L))
                }
            }
        } finally {
            // Runs even when check throws, so the verifying state is never left set.
            if (fullHash) model.busy = null
        }
        model.install = install
        model.staleBytes = IsoSource.staleBytes()
        if (fullHash) {
            if (install.playable) model.say(R.string.msg_verify_ok) else model.say(R.string.msg_verify_problems)
        }
    }
}
