/*
 * A key callback that returns null for any item it is given.
 */
package com.calrelix.zandatsu.ui.screens

object ItemKeyNull : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
