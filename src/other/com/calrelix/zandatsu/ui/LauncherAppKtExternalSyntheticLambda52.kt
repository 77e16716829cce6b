/*
 * Captures a view model, a function and an Int, and acts as a two-argument composable callback.
 * Every branch forwards the same three captures with the composer and flags, differing only in the
 * target.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.ui.screens.HomeScreenKt

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda52`(
    model: LauncherViewModel?,
    function: Function1<*, *>?,
    argument: Int,
    classId: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: LauncherViewModel? = model
    @JvmField val `f$1`: Function1<*, *>? = function
    @JvmField val `f$2`: Int = argument

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The casts run before the branch choice, so a null or non-Int p2 fails whatever the
        // branch.
        val composer = p1 as Composer?
        val changed = p2 as Int
        // 0 goes to LauncherAppKt, while 1, 2 and every other value go to three different
        // HomeScreenKt targets.
        when (`$r8$classId`) {
            0 -> return LauncherAppKt.`$r8$lambda$rBDtKCkDk0AGFuHFbURDMieYm0U`(`f$0`, `f$1`, `f$2`, composer, changed)
            1 -> return HomeScreenKt.`$r8$lambda$F8EjJdpWVw8P4XQZxEzmMETFWsY`(`f$0`, `f$1`, `f$2`, composer, changed)
            2 -> return HomeScreenKt.`$r8$lambda$JNsGUjMMPVdE0JEPhjh6ZzEPqvo`(`f$0`, `f$1`, `f$2`, composer, changed)
            else -> return HomeScreenKt.`$r8$lambda$9ghgcysgHtvxJSOKT_Qw4jjAJyY`(`f$0`, `f$1`, `f$2`, composer, changed)
        }
    }
}
