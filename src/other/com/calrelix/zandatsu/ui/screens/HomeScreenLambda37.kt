package com.calrelix.zandatsu.ui.screens

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.data.AchievementItem
import com.calrelix.zandatsu.ui.LauncherViewModel

// Runs the lambda body picked by classId; target is a LauncherViewModel or an AchievementItem.
internal class HomeScreenLambda37(private val target: Any, private val flag: Boolean, private val index: Int, private val classId: Int) : (Composer, Int) -> Unit {
	override fun invoke(composer: Composer, changed: Int) {
		// target must be a LauncherViewModel for case 0 and an AchievementItem otherwise; a wrong
		// pairing throws ClassCastException.
		when (classId) {
			0 -> homeBoolean(target as LauncherViewModel, flag, index, composer, changed)
			else -> achievementCard(target as AchievementItem, flag, index, composer, changed)
		}
	}
}
