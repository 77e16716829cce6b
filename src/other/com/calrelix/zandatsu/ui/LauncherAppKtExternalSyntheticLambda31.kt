/*
 * Wraps one captured state as a no-argument function that calls one of two LauncherAppKt targets
 * with that state and returns whatever that target returns.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.MutableState

// $r8$classId selects which captured lambda body this instance forwards to.
class `LauncherAppKt$$ExternalSyntheticLambda31`(
    state: MutableState<*>?,
    classId: Int
) : Function0<Any?> {
    @JvmField val `$r8$classId`: Int = classId
    @JvmField val `f$0`: MutableState<*>? = state

    override fun invoke(): Any? {
        val state = `f$0`
        // 0 picks the first target, and any other branch number picks the second.
        when (`$r8$classId`) {
            0 -> return LauncherAppKt.`$r8$lambda$LbmWNRQO0D_W0hODFRToXpAe_50`(state)
            else -> return LauncherAppKt.`$r8$lambda$5L3_5qfeIlGM4AaMt98G01vODPc`(state)
        }
    }
}
