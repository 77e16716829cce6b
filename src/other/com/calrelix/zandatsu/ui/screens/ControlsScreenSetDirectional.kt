/*
 * Wraps a LauncherViewModel so that each Directional mode passed in is forwarded directly to
 * changeDirectional when invoked.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.Directional
import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetDirectional(private val viewModel: LauncherViewModel) : (Directional) -> Unit {
    override fun invoke(mode: Directional) {
        viewModel.changeDirectional(mode)
    }
}
