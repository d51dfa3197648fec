/*
 * Returns the content type for the item at the given index, computed by contentType.
 */
package com.galvidex.mobile.ui

class ItemTypeLookupB(
    private val contentType: Function1<Any?, Any>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(
            items.get(index)
        )
    }
}
