/*
 * Adapts LauncherViewModel.changeStickSprint into a (Boolean) -> Unit callback, passing the flag
 * through unchanged.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetStickSprint(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.changeStickSprint(enabled)
    }
}
