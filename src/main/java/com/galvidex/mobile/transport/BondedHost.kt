package com.galvidex.mobile.transport

/** A bonded host known to the transport. */
data class BondedHost(val name: String, val address: String)
