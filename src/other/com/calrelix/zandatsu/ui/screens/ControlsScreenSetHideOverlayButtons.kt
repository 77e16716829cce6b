/*
 * Adapts LauncherViewModel.changeHideOverlayButtons into a (Boolean) -> Unit callback, passing the
 * flag through unchanged to the view model.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetHideOverlayButtons(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.changeHideOverlayButtons(enabled)
    }
}
