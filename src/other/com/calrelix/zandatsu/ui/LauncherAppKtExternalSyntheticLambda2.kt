/*
 * Wraps the model into a two-argument composable body; classId chooses one of five modelContent
 * functions, and each one receives the model, the Composer from p1 and the Int from p2.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer

/* Synthetic/outlined Kotlin lambda stub for D8 output */
class LauncherAppKtExternalSyntheticLambda2(
    val model: LauncherViewModel,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Any id outside 0 to 3 renders modelContent4.
        return when (classId) {
            0 -> modelContent0(model, p1 as Composer, p2 as Int)
            1 -> modelContent1(model, p1 as Composer, p2 as Int)
            2 -> modelContent2(model, p1 as Composer, p2 as Int)
            3 -> modelContent3(model, p1 as Composer, p2 as Int)
            else -> modelContent4(model, p1 as Composer, p2 as Int)
        }
    }

}
