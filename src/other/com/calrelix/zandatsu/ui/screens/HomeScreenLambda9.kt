/*
 * Captures a Context and a LauncherViewModel as a no-argument action that calls one of six
 * handlers. Each handler receives the context first and the model second.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Context
import com.calrelix.zandatsu.ui.LauncherViewModel

// Runs the lambda body picked by classId.
internal class HomeScreenLambda9(private val model: LauncherViewModel, private val context: Context, private val classId: Int) : () -> Unit {
	/**
	 * This secondary constructor takes the context first and fixes classId to 3, so its instances
	 * run onDriversContextAction.
	 */
	constructor(context: Context, model: LauncherViewModel) : this(model, context, 3)

	override fun invoke() {
		when (classId) {
			0 -> homeContext0(context, model)
			1 -> onAboutContextAction(context, model)
			2 -> onDebugContextAction(context, model)
			3 -> onDriversContextAction(context, model)
			4 -> onHomeSecondContextAction(context, model)
			else -> onSettingsContextAction(context, model)
		}
	}
}
