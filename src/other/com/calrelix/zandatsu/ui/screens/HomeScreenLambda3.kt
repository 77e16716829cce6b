/*
 * Binds a launcher that takes a DriverSource and yields a nullable Uri to a no-argument action.
 * Invoking it passes the launcher to one of four launch helpers.
 */
package com.calrelix.zandatsu.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import com.calrelix.zandatsu.drivers.DriverSource

// Runs the lambda body picked by classId.
internal class HomeScreenLambda3(private val launcher: ManagedActivityResultLauncher<DriverSource, Uri?>, private val classId: Int) : () -> Unit {
	override fun invoke() {
		// Unlisted values, including negatives, run settingsLaunch.
		when (classId) {
			0 -> homeLaunch0(launcher)
			1 -> driversLaunch(launcher)
			2 -> homeLaunchSecondary(launcher)
			else -> settingsLaunch(launcher)
		}
	}
}
