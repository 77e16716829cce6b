/*
 * Holds the view model and flag for two composable bodies and sends each call to one of them,
 * casting the untyped target to that body's scope.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.ui.LauncherViewModel

class DriversScreenLambda10(val model: LauncherViewModel, val flag: Boolean, val `$id`: Int) : Function3<Any?, Composer, Int, Unit> {

    // `$id` selects which of the merged lambda bodies runs.
    override fun invoke(target: Any?, composer: Composer, changed: Int) {
        when (this.`$id`) {
            // Any id other than 0 takes the item path, so a target of the wrong scope type fails
            // its cast.
            0 -> driversScreenColumn(this.model, this.flag, target as ColumnScope, composer, changed)
            else -> driversScreenItem(this.model, this.flag, target as LazyItemScope, composer, changed)
        }
    }
}
