/*
 * Orders bonded hosts by name ignoring case, so "alpha" sorts before "Beta".
 */
package com.galvidex.mobile.hid

import com.galvidex.mobile.transport.BondedHost

class BondedHostNameComparator : Comparator<BondedHost> {
    override fun compare(a: BondedHost, b: BondedHost): Int {
        val an = a.name.lowercase()
        val bn = b.name.lowercase()
        return compareValues(an, bn)
    }
}
