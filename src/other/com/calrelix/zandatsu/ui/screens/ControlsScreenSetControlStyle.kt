/*
 * Wraps a LauncherViewModel so that each ControlStyle passed in is forwarded directly to
 * changeControlStyle when invoked.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.ControlStyle
import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetControlStyle(private val viewModel: LauncherViewModel) : (ControlStyle) -> Unit {
    override fun invoke(style: ControlStyle) {
        viewModel.changeControlStyle(style)
    }
}
