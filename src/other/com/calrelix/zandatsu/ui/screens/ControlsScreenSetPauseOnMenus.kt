/*
 * Adapts LauncherViewModel.changePauseOnMenus into a (Boolean) -> Unit callback, passing the flag
 * through unchanged to the view model.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetPauseOnMenus(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.changePauseOnMenus(enabled)
    }
}
