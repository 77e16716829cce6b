/*
 * Lets code that holds only a (GameOrientation) -> Unit update the captured view model without
 * knowing its type.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.data.GameOrientation
import com.calrelix.zandatsu.ui.LauncherViewModel

// Bound reference to LauncherViewModel.setOrientation.
internal class LaunchOptionsOrientation(private val model: LauncherViewModel) : (GameOrientation) -> Unit {
	override fun invoke(gameOrientation: GameOrientation) {
		model.setOrientation(gameOrientation)
	}
}
