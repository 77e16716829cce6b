/*
 * Defers a controller call: classId 0 runs menuRowState, any other value runs menuRowReset.
 */
package com.calrelix.zandatsu.game

class AndroidMenuLambda13(
    private val controller: MenuController,
    private val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? = when (classId) {
        0 -> menuRowState(controller)
        else -> menuRowReset(controller)
    }
}
