/*
 * Wraps a MutableState<DriverSource> as RowScope content. Invoking it passes the state, the scope,
 * the Composer and the change mask to a row composable chosen by classId.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.calrelix.zandatsu.controls.controlsEditorRowState
import com.calrelix.zandatsu.drivers.DriverSource

// Runs the lambda body picked by classId.
internal class HomeScreenLambda23(private val state: MutableState<DriverSource>, private val classId: Int) : (RowScope, Composer, Int) -> Unit {
	override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
		// Only 0 selects homeRowState; every other classId uses controlsEditorRowState.
		when (classId) {
			0 -> homeRowState(state, scope, composer, changed)
			else -> controlsEditorRowState(state, scope, composer, changed)
		}
	}
}
