/*
 * Carries the view model and an activity result launcher into two driver picker bodies, one for a
 * column and one for a lazy list item, chosen by id.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.ui.LauncherViewModel

class DriversScreenLambda4(val model: LauncherViewModel, val launcher: ManagedActivityResultLauncher<*, *>, val `$id`: Int) : Function3<Any?, Composer, Int, Unit> {

    // `$id` selects which of the merged lambda bodies runs.
    override fun invoke(target: Any?, composer: Composer, changed: Int) {
        when (this.`$id`) {
            // Id 0 needs a column scope target; every other id casts the target to a lazy item
            // scope.
            0 -> driverPickerColumn(this.model, this.launcher, target as ColumnScope, composer, changed)
            else -> driverPickerItem(this.model, this.launcher, target as LazyItemScope, composer, changed)
        }
    }
}
