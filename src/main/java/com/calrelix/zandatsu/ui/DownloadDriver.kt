package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.data.ErrorKind
import com.calrelix.zandatsu.drivers.DriverAsset
import com.calrelix.zandatsu.drivers.DriverException
import com.calrelix.zandatsu.drivers.DriverRepository

/** Baixa e instala um driver. */
internal suspend fun LauncherViewModel.runDownloadDriver(asset: DriverAsset) {
    setBusy(Busy(R.string.busy_downloading_driver, asset.name))
    try {
        // Each progress report from the download replaces the busy state.
        val driver = DriverRepository.download(asset) { done, total ->
            setDownloadBusy(this, asset, done, total)
        }
        AppLog.i("drivers", "descarregado: ${driver.name}")
        say(R.string.msg_driver_installed, driver.name)
    } catch (e: DriverException) {
        sayDriverError(e)
        // A null message becomes an empty string after the reason.
        showError(ErrorKind.DRIVER_INSTALL, asset.name + ": " + e.reason + " " + (e.message ?: ""))
    } finally {
        setBusy(null)
    }
    // Skipped when a non-DriverException escapes; finally still clears busy first.
    refreshDrivers()
}

/** Progresso quando o tamanho total e conhecido; indeterminado sem ele. */
private fun setDownloadBusy(model: LauncherViewModel, asset: DriverAsset, done: Long, total: Long) {
    // Example: done 512, total 2048 gives 0.25; total 0 gives null.
    model.setBusy(Busy(R.string.busy_downloading_driver, asset.name, if (total > 0) done.toFloat() / total else null))
}
