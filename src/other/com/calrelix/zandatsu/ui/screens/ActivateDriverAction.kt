package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.drivers.InstalledDriver
import com.calrelix.zandatsu.ui.LauncherViewModel

/** Activate a driver (select it as the active driver). */
internal class ActivateDriverAction(
    private val model: LauncherViewModel,
    private val driver: InstalledDriver,
) : () -> Unit {
    /**
     * Held through remember and rebuilt only when model or driver changes.
     */
    override fun invoke() = activate()

    fun activate() {
        model.activateDriver(driver)
    }
}
