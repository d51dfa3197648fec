/*
 * Pairs a text with a count; no locale value is involved.
 */
package com.galvidex.mobile

internal val combineTextCountLocale: suspend (String, Int) -> Pair<String, Int> =
    { text, count -> text to count }
