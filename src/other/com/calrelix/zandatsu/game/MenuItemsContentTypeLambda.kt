package com.calrelix.zandatsu.game

class MenuItemsContentTypeLambda(val `$items`: List<MenuItem>) : Function1<Int, Any?> {
    override fun invoke(p0: Int): Any? {
        // This lookup only bounds-checks p0. Returning null gives every row the same content type.
        `$items`[p0]
        return null
    }
}
