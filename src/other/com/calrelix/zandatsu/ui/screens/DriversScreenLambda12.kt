/*
 * A composable body taking only the composer and change flags; it dispatches by id to one of four
 * calls, each fed two captured values and a boolean.
 */
package com.calrelix.zandatsu.ui.screens

import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.drivers.DriverRelease
import com.calrelix.zandatsu.ui.LauncherViewModel
import kotlin.math.MathKt

class DriversScreenLambda12(val first: Any?, val second: Any?, val flag: Boolean, val `$changed`: Int, val `$id`: Int) : Function2<Composer, Int, Unit> {

    /**
     * Id 0: the release goes in first, the install callback in second, and isDownloaded becomes
     * flag.
     */
    constructor(release: DriverRelease, isDownloaded: Boolean, onInstall: Function1<*, *>, changed: Int) : this(release, onInstall, isDownloaded, changed, 0)

    /**
     * Id 2: direction goes in first, manager in second, and isLeft becomes flag; ids 1 and 3 can
     * only come from the primary constructor.
     */
    constructor(isLeft: Boolean, direction: ResolvedTextDirection, manager: TextFieldSelectionManager, changed: Int) : this(direction, manager, isLeft, changed, 2)

    // `$id` selects which of the merged lambda bodies runs.
    override fun invoke(target: Composer, changed: Int) {
        when (this.`$id`) {
            0 -> driverReleaseRow(this.first as DriverRelease, this.flag, this.second as Function1<*, *>, this.`$changed`, target, changed)
            // Ids 1 and 2 ignore the incoming changed value and pass the stored flags with bit 0
            // set through updateChangedFlags, while ids 0 and 3 forward both values unchanged.
            1 -> MathKt.SelectionHandleIcon(this.first as Modifier, this.second as Function0<*>, this.flag, target, AnchoredGroupPath.updateChangedFlags(this.`$changed` or 1))
            2 -> MathKt.TextFieldSelectionHandle(this.flag, this.first as ResolvedTextDirection, this.second as TextFieldSelectionManager, target, AnchoredGroupPath.updateChangedFlags(this.`$changed` or 1))
            else -> performanceSettingRow(this.first as LauncherViewModel, this.second as GameConfig, this.flag, this.`$changed`, target, changed)
        }
    }
}
