/*
 * Maps a list index to the key that key computes for that item.
 */
package com.galvidex.mobile.ui

class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(
            items.get(index)
        )
    }
}
