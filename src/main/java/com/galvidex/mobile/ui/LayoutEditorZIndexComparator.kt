/*
 * Orders layout slots by ascending zIndex, so lower layers sort first.
 */
package com.galvidex.mobile.ui

import com.galvidex.mobile.preset.LayoutSlot

class LayoutEditorZIndexComparator<T> : Comparator<LayoutSlot> {
    override fun compare(a: LayoutSlot, b: LayoutSlot): Int {
        return compareValues(a.zIndex, b.zIndex)
    }
}
