/*
 * Defers a call on the held callback; classId 0 runs menuItemHandler, any other
 * menuItemLongHandler.
 */
package com.calrelix.zandatsu.game

class AndroidMenuLambda10(
    private val callback: Function1<*, *>,
    private val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? = when (classId) {
        0 -> menuItemHandler(callback)
        else -> menuItemLongHandler(callback)
    }
}
