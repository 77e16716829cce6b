/*
 * Wraps the model into a two-argument composable body; classId chooses one of five modelContent
 * functions, and each one receives the model, the Composer and the changed flags.
 */
package com.calrelix.zandatsu.ui

import androidx.compose.runtime.Composer

/* Synthetic/outlined Kotlin lambda stub for D8 output */
class LauncherAppKtExternalSyntheticLambda2(
    val model: LauncherViewModel,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Any id outside 0 to 3 renders modelContent4.
        return when (classId) {
            0 -> modelContent0(model, composer as Composer, changed as Int)
            1 -> modelContent1(model, composer as Composer, changed as Int)
            2 -> modelContent2(model, composer as Composer, changed as Int)
            3 -> modelContent3(model, composer as Composer, changed as Int)
            else -> modelContent4(model, composer as Composer, changed as Int)
        }
    }

}
