/*
 * Deletes an installed driver through the repository, logs its name under "drivers", then
 * refreshes the view model's driver list after removal.
 */
package com.calrelix.zandatsu.ui

import com.calrelix.zandatsu.data.AppLog
import com.calrelix.zandatsu.drivers.DriverRepository
import com.calrelix.zandatsu.drivers.InstalledDriver

/** Remove um driver instalado. */
internal suspend fun LauncherViewModel.runDeleteDriver(driver: InstalledDriver) {
    DriverRepository.delete(driver)
    AppLog.i("drivers", "removido: ${driver.name}")
    refreshDrivers()
}
