/*
 * Adapts the view model into a one-argument callback: each asset passed in is handed straight to
 * downloadDriver.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.drivers.DriverAsset
import com.calrelix.zandatsu.ui.LauncherViewModel

/** Download a driver asset. */
internal class DownloadDriverAction(
    private val model: LauncherViewModel,
) : (DriverAsset) -> Unit {
    override fun invoke(asset: DriverAsset) {
        model.downloadDriver(asset)
    }
}
