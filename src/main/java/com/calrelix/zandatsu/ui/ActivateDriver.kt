package com.calrelix.zandatsu.ui

import android.os.Build

import com.calrelix.zandatsu.R
import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.drivers.InstalledDriver

/** Ativa um driver, se a versao do Android e a GPU do aparelho o aceitam. */
internal suspend fun LauncherViewModel.runActivateDriver(driver: InstalledDriver) {
    // The API check runs before the GPU check, so an old Android reports the API error.
    if (Build.VERSION.SDK_INT < driver.minApi) {
        AppLog.i("drivers", "recusado ${driver.name}: minApi ${driver.minApi} > ${Build.VERSION.SDK_INT}")
        say(R.string.err_driver_min_api, driver.minApi.toString(), Build.VERSION.SDK_INT)
        return
    }
    if (!DriverRepository.fitsDevice(driver.kind)) {
        AppLog.i("drivers", "recusado ${driver.name}: ${driver.kind} nao serve para esta GPU")
        say(R.string.err_driver_wrong_gpu, driver.name)
        return
    }
    DriverRepository.activate(driver)
    AppLog.i("drivers", "ativo: ${driver.name}")
    // Boot-failure state is reset only after activation succeeds; both refusals return first.
    prefs.clearDriverBootState()
    setDriverBootFailed("")
    say(R.string.msg_driver_active, driver.name)
    refreshDrivers()
}
