/*
 * Serves as a single-argument value-change callback for one LauncherViewModel and routes the value
 * to one of thirty handlers picked by classId. The argument arrives as Any?, and each case casts
 * it to the type its handler expects: Boolean, Float, Int, String, Uri, List<Uri>, DriverSource,
 * InternalResolution or FrameMode.
 */
package com.calrelix.zandatsu.ui.screens

import android.net.Uri
import com.calrelix.zandatsu.data.FrameMode
import com.calrelix.zandatsu.data.InternalResolution
import com.calrelix.zandatsu.drivers.DriverSource
import com.calrelix.zandatsu.ui.LauncherViewModel

// Runs the lambda body picked by classId; the argument type depends on the case.
internal class HomeScreenLambda8(private val model: LauncherViewModel, private val classId: Int) : (Any?) -> Unit {
	/**
	 * The List<Uri> cast in case 20 cannot check element types at runtime, so the warning it
	 * raises is suppressed here.
	 */
	@Suppress("UNCHECKED_CAST")
	override fun invoke(value: Any?) {
		// A value of the wrong type, or null, makes the cast throw. For example, classId 1 given
		// true fails, because a Boolean is not a Float.
		when (classId) {
			0 -> homeToggle(model, value as Boolean)
			1 -> onControlsFirstSliderChanged(model, value as Float)
			2 -> onControlsSecondSliderChanged(model, value as Float)
			3 -> onControlsThirdSliderChanged(model, value as Float)
			4 -> onControlsToggle(model, value as Boolean)
			5 -> onControlsFourthSliderChanged(model, value as Float)
			6 -> onDebugFirstToggle(model, value as Boolean)
			7 -> onDebugSecondToggle(model, value as Boolean)
			8 -> onDebugThirdToggle(model, value as Boolean)
			9 -> onDebugFourthToggle(model, value as Boolean)
			10 -> onDebugFifthToggle(model, value as Boolean)
			11 -> onDebugSixthToggle(model, value as Boolean)
			12 -> onDebugSeventhToggle(model, value as Boolean)
			13 -> onDebugEighthToggle(model, value as Boolean)
			14 -> onDebugNinthToggle(model, value as Boolean)
			15 -> onDebugTenthToggle(model, value as Boolean)
			16 -> onDriversUriPicked(model, value as Uri)
			17 -> onDriverSourceSelected(model, value as DriverSource)
			18 -> onHomeFirstUriPicked(model, value as Uri)
			19 -> onHomeSecondUriPicked(model, value as Uri)
			// Only the List itself is checked here. A non-Uri element surfaces only later, when
			// something reads it as a Uri.
			20 -> onHomeListPicked(model, value as List<Uri>)
			21 -> onPerformanceFirstToggle(model, value as Boolean)
			22 -> onPerformanceTextChanged(model, value as String)
			23 -> onPerformanceFirstValueChanged(model, value as Int)
			24 -> onPerformanceSecondToggle(model, value as Boolean)
			25 -> onPerformanceFirstResolutionChanged(model, value as InternalResolution)
			26 -> onPerformanceSecondValueChanged(model, value as Int)
			27 -> onPerformanceThirdToggle(model, value as Boolean)
			// Values above 28 or below 0 reach onPerformanceFrameModeChanged and must carry a
			// FrameMode.
			28 -> onPerformanceSecondResolutionChanged(model, value as InternalResolution)
			else -> onPerformanceFrameModeChanged(model, value as FrameMode)
		}
	}
}
