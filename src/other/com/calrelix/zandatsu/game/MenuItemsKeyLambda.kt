package com.calrelix.zandatsu.game

class MenuItemsKeyLambda(val key: Function2<Int, MenuItem, Any>, val items: List<MenuItem>) : Function1<Int, Any> {
    /**
     * An index outside [items] throws IndexOutOfBoundsException. The key comes from [key], not
     * from the index itself.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
