/*
 * Backs two different three-argument callbacks with one class. One forwards a list, a tab and a
 * state together with padding; the other forwards a game configuration and two strings together
 * with a column scope. Each constructor fixes the branch number, so the captured slots always hold
 * the types that branch later casts them to. Both branches share the flag in f$0 and the view
 * model in f$4, while f$1 to f$3 change meaning with the branch.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.calrelix.zandatsu.data.GameConfig
import com.calrelix.zandatsu.ui.screens.PerformanceScreenKt
import java.util.ArrayList

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda38` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Boolean
    /**
     * These slots are typed Any? because branch 0 stores a list, tab and state in f$1 to f$3,
     * while branch 1 stores a configuration and two strings there.
     */
    @JvmField val `f$1`: Any?
    @JvmField val `f$4`: LauncherViewModel?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?

    constructor(
        flag: Boolean,
        config: GameConfig?,
        model: LauncherViewModel?,
        firstText: String?,
        secondText: String?
    ) {
        // Branch 1 is set here to match the configuration and text captures that the
        // PerformanceScreenKt branch reads.
        `$r8$classId` = 1
        `f$0` = flag
        `f$1` = config
        `f$4` = model
        `f$2` = firstText
        `f$3` = secondText
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Only the two constructors set the number, to 0 or 1. Any value other than 0 goes to the
        // PerformanceScreenKt target.
        when (`$r8$classId`) {
            0 -> {
                val list = `f$1` as ArrayList<*>?
                val tab = `f$2` as LauncherTab?
                val state = `f$3` as MutableState<*>?
                val padding = p1 as PaddingValues?
                val composer = p2 as Composer?
                val changed = p3 as Int
                // The flag comes first, then the list, tab, state and view model, ahead of
                // padding, composer and flags; this is the order the target takes.
                return LauncherAppKt.`$r8$lambda$VZ03AGmyXHa_Z6O9B1qUPKInPP0`(
                    `f$0`, list, tab, state, `f$4`, padding, composer, changed
                )
            }
            else -> {
                val config = `f$1` as GameConfig?
                val firstText = `f$2` as String?
                val secondText = `f$3` as String?
                val scope = p1 as ColumnScope?
                val composer = p2 as Composer?
                val changed = p3 as Int
                return PerformanceScreenKt.`$r8$lambda$XXVcNWoUpV4EGavlPfJJ9M61m_I`(
                    `f$0`, config, `f$4`, firstText, secondText, scope, composer, changed
                )
            }
        }
    }

    constructor(
        flag: Boolean,
        list: ArrayList<*>?,
        tab: LauncherTab?,
        state: MutableState<*>?,
        model: LauncherViewModel?
    ) {
        // Branch 0 matches the list, tab and state captures that the LauncherAppKt branch reads.
        `$r8$classId` = 0
        `f$0` = flag
        `f$1` = list
        `f$2` = tab
        `f$3` = state
        `f$4` = model
    }
}
