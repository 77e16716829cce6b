/*
 * Wraps a no-argument action on the model; classId, fixed at construction, picks which
 * launcherAction function runs each time it is invoked.
 */
package com.calrelix.zandatsu.ui

/* Synthetic/outlined Kotlin lambda stub for D8 output */
class LauncherAppKtExternalSyntheticLambda1(
    val model: LauncherViewModel,
    val classId: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Ids 0 to 8 map to the matching launcherAction, and any other id, such as 9 or -1, falls
        // through to launcherAction9.
        return when (classId) {
            0 -> launcherAction0(model)
            1 -> launcherAction1(model)
            2 -> launcherAction2(model)
            3 -> launcherAction3(model)
            4 -> launcherAction4(model)
            5 -> launcherAction5(model)
            6 -> launcherAction6(model)
            7 -> launcherAction7(model)
            8 -> launcherAction8(model)
            else -> launcherAction9(model)
        }
    }

}
