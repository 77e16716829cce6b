/*
 * Adapts menuHeader to the (Composer, Int) function shape, passing the stored flag and changed
 * value.
 */
package com.calrelix.zandatsu.game

import androidx.compose.runtime.Composer

class AndroidMenuLambda16(
    private val changed: Int,
    private val flag: Boolean
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, force: Int): Any? = menuHeader(flag, changed, composer, force)
}
