/*
 * Holds four direction labels, which default to arrow characters for up, down, left and right.
 */
package com.galvidex.mobile.ui

data class CrossLabels(
    val up: String = "↑",
    val down: String = "↓",
    val left: String = "←",
    val right: String = "→"
)
