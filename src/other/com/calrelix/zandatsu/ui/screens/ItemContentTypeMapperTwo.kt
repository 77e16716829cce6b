/*
 * The boxed index must be a Number and is passed through toInt; the item found at that position is
 * then handed to contentType.
 */
package com.calrelix.zandatsu.ui.screens

class ItemContentTypeMapperTwo(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())


    fun invoke(i: Int): Any? {
        val item = items[i]
        return contentType.invoke(item)
    }
}
