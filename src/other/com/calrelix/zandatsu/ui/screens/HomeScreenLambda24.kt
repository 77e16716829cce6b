/*
 * Turns a DriverSource callback into a no-argument action that hands the callback, not yet called,
 * to one of three functions chosen by classId.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.controls.controlsEditorFunction
import com.calrelix.zandatsu.drivers.DriverSource

// Runs the lambda body picked by classId.
internal class HomeScreenLambda24(private val function: (DriverSource) -> Unit, private val classId: Int) : () -> Unit {
		override fun invoke() {
		when (classId) {
			0 -> homeFunction0(function)
			1 -> controlsEditorFunction(function)
			else -> homeFunctionSecondary(function)
		}
	}
}
