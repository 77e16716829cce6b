package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import java.io.File

// Runs the lambda body picked by classId; the scope type depends on the case.
internal class HomeScreenLambda14(private val function: (File) -> Unit, private val list: List<File>, private val classId: Int) : (Any, Composer, Int) -> Unit {
	override fun invoke(scope: Any, composer: Composer, changed: Int) {
		when (classId) {
			// Case 0 expects a ColumnScope; every other classId expects a BoxWithConstraintsScope,
			// and a mismatched scope throws ClassCastException.
			0 -> homeColumn(list, function, scope as ColumnScope, composer, changed)
			else -> homeConstraintsBox(list, function, scope as BoxWithConstraintsScope, composer, changed)
		}
	}
}
