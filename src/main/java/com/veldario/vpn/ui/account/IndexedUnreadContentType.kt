package com.veldario.vpn.ui.account

/**
 * Content type for the second section: every row has the same (null) type.
 */
internal class IndexedUnreadContentType(

    private val items: List<*>,

    ) : (Int) -> Any? {

    /**
     * Reads items[index] only so a bad index still throws; result discarded.
     */
    override fun invoke(

        index: Int,

    ): Any? =

        items[index].let { null }

}
