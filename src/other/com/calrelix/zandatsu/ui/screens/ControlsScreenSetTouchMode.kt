/*
 * Wraps a LauncherViewModel so that each TouchMode passed in is forwarded directly to
 * changeTouchMode.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.TouchMode
import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetTouchMode(private val viewModel: LauncherViewModel) : (TouchMode) -> Unit {
    override fun invoke(mode: TouchMode) {
        viewModel.changeTouchMode(mode)
    }
}
