/*
 * Wraps a LauncherViewModel so that each ButtonBadge passed in is forwarded directly to
 * changeButtonBadge when invoked.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.ButtonBadge
import com.calrelix.zandatsu.ui.LauncherViewModel

internal class ControlsScreenSetButtonBadge(private val viewModel: LauncherViewModel) : (ButtonBadge) -> Unit {
    override fun invoke(badge: ButtonBadge) {
        viewModel.changeButtonBadge(badge)
    }
}
