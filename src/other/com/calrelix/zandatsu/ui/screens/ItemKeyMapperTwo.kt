/*
 * Converts a boxed Number index with toInt, looks that item up in items and returns key applied to
 * it.
 */
package com.calrelix.zandatsu.ui.screens

class ItemKeyMapperTwo(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())


    fun invoke(i: Int): Any? {
        val item = items[i]
        return key.invoke(item)
    }
}
