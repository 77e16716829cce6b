package com.calrelix.zandatsu.game

class MenuItemsContentTypeLambda(val items: List<MenuItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // This lookup only bounds-checks index. Returning null gives every row the same content type.
        items[index]
        return null
    }
}
