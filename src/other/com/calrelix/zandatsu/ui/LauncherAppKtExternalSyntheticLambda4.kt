/*
 * Turns one captured Int into a two-argument composable callback. It forwards that Int, with the
 * composer and the changed flags, to one of five targets spread over LauncherAppKt,
 * ControlsScreenKt, HomeScreenKt and SaveManagerSectionKt.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.ui.screens.ControlsScreenKt
import com.calrelix.zandatsu.ui.screens.HomeScreenKt
import com.calrelix.zandatsu.ui.screens.SaveManagerSectionKt

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda4`(
    argument: Int,
    classId: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: Int = argument

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Both casts run before a branch is chosen, so a null or non-Int p2 fails the same way for
        // every branch.
        val composer = p1 as Composer?
        val changed = p2 as Int
        val argument = `f$0`
        // 0 to 3 each name a target; 4, or any other value, reaches SaveManagerSectionKt.
        when (`$r8$classId`) {
            0 -> return LauncherAppKt.`$r8$lambda$UV637tTrPcxNSNyyRUeM8AJbizQ`(argument, composer, changed)
            1 -> return ControlsScreenKt.`$r8$lambda$CQpTaCW_u8mqOtvPT7koaCR_UIw`(argument, composer, changed)
            2 -> return ControlsScreenKt.`$r8$lambda$cyghZbCpimOdwAhsTdkMgGt7GdQ`(argument, composer, changed)
            3 -> return HomeScreenKt.`$r8$lambda$cEzi8Xoy8_9199Wj7umZ7NFf7S8`(argument, composer, changed)
            else -> return SaveManagerSectionKt.`$r8$lambda$BSRO2ovxBba__8eb1OYU3Y2jkug`(argument, composer, changed)
        }
    }
}
