/*
 * Captures one state and acts as a one-argument function that receives a tab. It hands the state
 * and the tab to one of three LauncherAppKt targets.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.MutableState

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda32`(
    state: MutableState<*>?,
    classId: Int
) : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: MutableState<*>? = state

    override fun invoke(p1: Any?): Any? {
        val state = `f$0`
        // p1 is cast to a nullable tab, so null passes through, but a value of any other type
        // throws before any branch runs.
        val tab = p1 as LauncherTab?
        when (`$r8$classId`) {
            // Branches 0 and 1 are explicit; 2, or any other value, goes to the third target.
            0 -> return LauncherAppKt.`$r8$lambda$jVn8UnG___wWEmEaEoox9guMZ_8`(state, tab)
            1 -> return LauncherAppKt.`$r8$lambda$PWcmxwgtqmM6armbWlJaAy27n8U`(state, tab)
            else -> return LauncherAppKt.`$r8$lambda$KUNfeB0s2v9qB8hiQRbZf8uZuXQ`(state, tab)
        }
    }
}
