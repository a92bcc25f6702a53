package com.veldario.vpn.ui.account

/**
 * Row key for the second section: passes the index and the item at that index to [key].
 */
internal class IndexedUnreadItemKey(

    private val key: (Int, Any?) -> Any,

    private val items: List<*>,

    ) : (Int) -> Any {

    /**
     * The index must be within items or the list lookup throws.
     */
    override fun invoke(

        index: Int,

    ): Any =

        key(

            index,

            items[index],

        )

}
