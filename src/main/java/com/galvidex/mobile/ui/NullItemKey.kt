/*
 * Key function that ignores its argument and always returns null.
 */
package com.galvidex.mobile.ui

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
