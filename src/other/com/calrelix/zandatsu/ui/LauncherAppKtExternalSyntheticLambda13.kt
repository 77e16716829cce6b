/*
 * Binds the model and a one-argument callback into a no-argument action; classId picks which
 * modelCallback function receives both when it runs.
 */
package com.calrelix.zandatsu.ui

/* Synthetic/outlined Kotlin lambda stub for D8 output */
class LauncherAppKtExternalSyntheticLambda13(
    val model: LauncherViewModel,
    val callback: Function1<Any?, Any?>,
    val classId: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Any id above 2 or below 0 runs modelCallback3.
        return when (classId) {
            0 -> modelCallback0(model, callback)
            1 -> modelCallback1(model, callback)
            2 -> modelCallback2(model, callback)
            else -> modelCallback3(model, callback)
        }
    }

}
