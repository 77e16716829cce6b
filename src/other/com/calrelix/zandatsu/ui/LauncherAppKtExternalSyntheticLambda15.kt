/*
 * Captures the model and a Context into a no-argument action.
 */
package com.calrelix.zandatsu.ui

import android.content.Context

class LauncherAppKtExternalSyntheticLambda15(
    val model: LauncherViewModel,
    val context: Context,
    val classId: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Id 0 runs contextAction0 and any other id runs contextAction1; both take context first,
        // the reverse of the constructor order.
        return when (classId) {
            0 -> contextAction0(context, model)
            else -> contextAction1(context, model)
        }
    }

}
