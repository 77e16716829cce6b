/*
 * Adapts a view model and a Context into composable content that takes a scope, a Composer and a
 * change mask. Invoking it routes them to one of three composables, chosen by classId.
 */
package com.calrelix.zandatsu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.ui.LauncherViewModel

// Runs the lambda body picked by classId; the scope type depends on the case.
internal class HomeScreenLambda10(private val model: LauncherViewModel, private val context: Context, private val classId: Int) : (Any, Composer, Int) -> Unit {
	override fun invoke(scope: Any, composer: Composer, changed: Int) {
		// Each case casts the untyped scope. Case 1 needs a LazyItemScope and every other value
		// needs a ColumnScope, or the cast throws ClassCastException.
		when (classId) {
			0 -> homeColumn(model, context, scope as ColumnScope, composer, changed)
			1 -> driversListItem(model, context, scope as LazyItemScope, composer, changed)
			else -> driversColumn(model, context, scope as ColumnScope, composer, changed)
		}
	}
}
