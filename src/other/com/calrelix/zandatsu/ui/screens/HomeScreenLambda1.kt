/*
 * Adapts one LauncherViewModel to a no-argument action that forwards the model to one of nine
 * handlers, chosen by classId.
 */
package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherViewModel

// Runs the lambda body picked by classId.
internal class HomeScreenLambda1(private val model: LauncherViewModel, private val classId: Int) : () -> Unit {
	override fun invoke() {
		// Any value outside 0 to 7, including a negative one, runs onHomeSecondAction.
		when (classId) {
			0 -> onHomeFirstAction(model)
			1 -> onAboutFirstAction(model)
			2 -> onAboutSecondAction(model)
			3 -> onAboutThirdAction(model)
			4 -> onAboutFourthAction(model)
			5 -> onAchievementsAction(model)
			6 -> onDebugAction(model)
			7 -> onDriversAction(model)
			else -> onHomeSecondAction(model)
		}
	}
}
