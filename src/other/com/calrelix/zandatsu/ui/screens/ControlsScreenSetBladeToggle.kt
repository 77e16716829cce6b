/*
 * Adapts LauncherViewModel.changeBladeToggle into a (Boolean) -> Unit callback, passing the flag
 * through unchanged.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetBladeToggle(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.changeBladeToggle(enabled)
    }
}
