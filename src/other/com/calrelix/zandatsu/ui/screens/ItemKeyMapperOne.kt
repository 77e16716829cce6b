/*
 * Resolves a lazy list index to a key by fetching items[i] and applying the key function.
 */
package com.calrelix.zandatsu.ui.screens

class ItemKeyMapperOne(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())


    fun invoke(i: Int): Any? {
        val item = items[i]
        return key.invoke(item)
    }
}
