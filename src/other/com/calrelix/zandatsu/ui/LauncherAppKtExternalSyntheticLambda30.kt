/*
 * Holds a list, a tab and a state, and exposes them as a three-argument function whose first
 * argument is a layout scope. The branch number decides whether that scope is read as a column
 * scope or a row scope. The captured values go unchanged to the matching LauncherAppKt target,
 * along with the composer and the flags.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda30`(
    list: List<*>?,
    tab: LauncherTab?,
    state: MutableState<*>?,
    classId: Int
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * 0 selects the column-scope target, and every other value, for example 1, selects the
     * row-scope target.
     */
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: List<*>? = list
    @JvmField val `f$1`: LauncherTab? = tab
    @JvmField val `f$2`: MutableState<*>? = state

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                // p3 is cast to a non-null Int, so a null changed-flags value fails here before
                // the target runs.
                val scope = p1 as ColumnScope?
                val composer = p2 as Composer?
                val changed = p3 as Int
                return LauncherAppKt.`$r8$lambda$llLBc0s6fEdDUMJKdA5yGuAlMic`(
                    `f$0`, `f$1`, `f$2`, scope, composer, changed
                )
            }
            else -> {
                // This uses the same argument order as branch 0; only the scope type and the
                // target differ.
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val changed = p3 as Int
                return LauncherAppKt.`$r8$lambda$VLZaSui_O_nlkfSr58V8JWv_1kk`(
                    `f$0`, `f$1`, `f$2`, scope, composer, changed
                )
            }
        }
    }
}
