package com.calrelix.zandatsu.ui.screens

import com.calrelix.zandatsu.ui.LauncherTab

// Runs the lambda body picked by classId.
internal class HomeScreenLambda5(private val goTo: (LauncherTab) -> Unit, private val tab: LauncherTab, private val classId: Int) : () -> Unit {
		override fun invoke() {
		when (classId) {
			// Both cases pass the same callback and tab; only the handler differs.
			0 -> homeTab(goTo, tab)
			else -> moreTab(goTo, tab)
		}
	}
}
