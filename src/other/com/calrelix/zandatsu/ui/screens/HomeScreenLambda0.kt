/*
 * Packages a permission launcher and a permission array as a no-argument action. classId 0
 * launches the request directly; any other value passes both to launchPermissionRequest.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher

// Runs the lambda body picked by classId.
internal class HomeScreenLambda0(private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>, private val permissions: Array<String>, private val classId: Int) : () -> Unit {
	override fun invoke() {
		when (classId) {
			0 -> launcher.launch(permissions)
			else -> launchPermissionRequest(launcher, permissions)
		}
	}
}
