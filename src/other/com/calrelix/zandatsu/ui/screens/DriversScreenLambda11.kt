/*
 * Packs two composable bodies into one class, a driver release column and a control action
 * segment; each gets one captured value, a callback, a flag and the untyped scope target.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.controls.ControlAction
import com.calrelix.zandatsu.controls.controlActionSegment
import com.calrelix.zandatsu.drivers.DriverRelease

class DriversScreenLambda11 private constructor(val first: Any?, val callback: Function1<*, *>, val flag: Boolean, val `$id`: Int) : Function3<Any?, Composer, Int, Unit> {

    /**
     * Release form: the release is stored in first and the id is fixed at 0.
     */
    constructor(release: DriverRelease, callback: Function1<*, *>, flag: Boolean) : this(release, callback, flag, 0)

    /**
     * Control form takes the flag first; the action goes in first and the id is fixed at 1.
     */
    constructor(flag: Boolean, action: ControlAction, callback: Function1<*, *>) : this(action, callback, flag, 1)

    // `$id` selects which of the merged lambda bodies runs.
    override fun invoke(target: Any?, composer: Composer, changed: Int) {
        when (this.`$id`) {
            0 -> driverReleaseColumn(this.first as DriverRelease, this.callback, this.flag, target as ColumnScope, composer, changed)
            else -> controlActionSegment(this.flag, this.first as ControlAction, this.callback, target as SingleChoiceSegmentedButtonRowScope, composer, changed)
        }
    }
}
