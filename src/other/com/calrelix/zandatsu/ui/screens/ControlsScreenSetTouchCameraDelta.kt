/*
 * Adapts LauncherViewModel.changeTouchCameraDelta into a (Boolean) -> Unit callback, passing the
 * flag through unchanged to the view model.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetTouchCameraDelta(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.changeTouchCameraDelta(enabled)
    }
}
