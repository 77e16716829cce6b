/*
 * Pairs a view model with one more captured value as a two-argument function. Branch 0 uses it as
 * a composable callback with a composer and flags. The other two branches take two Long values and
 * pass them to targets inside LauncherViewModel$downloadDriver$1 or
 * LauncherViewModel$downloadUpdate$1.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer
import com.calrelix.zandatsu.drivers.DriverAsset
import com.calrelix.zandatsu.update.UpdateInfo

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda50`(
    model: LauncherViewModel?,
    captured: Any?,
    classId: Int
) : Function2<Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: LauncherViewModel? = model
    /**
     * This is typed Any? because it holds a function, a driver asset or update info, depending on
     * the branch.
     */
    @JvmField val `f$1`: Any? = captured

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // 0 is the composable branch and 1 the driver branch; any other number goes to the update
        // branch.
        when (`$r8$classId`) {
            0 -> {
                val function = `f$1` as Function1<*, *>?
                val composer = p1 as Composer?
                val changed = p2 as Int
                return LauncherAppKt.`$r8$lambda$K8bY4_s4re6y4gK84R8_orov6ZQ`(`f$0`, function, composer, changed)
            }
            1 -> {
                val asset = `f$1` as DriverAsset?
                val done = p1 as Long
                val total = p2 as Long
                return `LauncherViewModel$downloadDriver$1`.`$r8$lambda$DNHlrUJonCN8u5_V4qAghY9Hd9s`(
                    `f$0`, asset, done, total
                )
            }
            else -> {
                // The update info takes the asset's place, and the two Long values are forwarded
                // in the same order as in branch 1.
                val info = `f$1` as UpdateInfo?
                val bytes = p1 as Long
                val total = p2 as Long
                return `LauncherViewModel$downloadUpdate$1`.`$r8$lambda$KhdKdyJig18ziUB1CLfvUBxyXJ4`(
                    `f$0`, info, bytes, total
                )
            }
        }
    }
}
