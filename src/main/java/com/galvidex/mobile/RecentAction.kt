package com.galvidex.mobile

/** A recently sent action: its label and key code. */
data class RecentAction(val label: String, val keyCode: String)
