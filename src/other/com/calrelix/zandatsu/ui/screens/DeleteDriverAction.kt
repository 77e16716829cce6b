/*
 * Binds one installed driver to the view model as a no-argument callback; each invocation forwards
 * that driver to deleteDriver.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.drivers.InstalledDriver
import com.calrelix.zandatsu.ui.LauncherViewModel

/** Delete an installed driver. */
internal class DeleteDriverAction(
    private val model: LauncherViewModel,
    private val driver: InstalledDriver,
) : () -> Unit {
    override fun invoke() = delete()

    fun delete() {
        model.deleteDriver(driver)
    }
}
