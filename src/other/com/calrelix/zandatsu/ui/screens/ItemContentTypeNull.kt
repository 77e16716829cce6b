/*
 * Ignores the item and returns null for every content type request.
 */
package com.calrelix.zandatsu.ui.screens

object ItemContentTypeNull : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
