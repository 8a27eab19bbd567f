/*
 * Compares two app items by their lowercased names, so any sort using it is alphabetical.
 */
package com.evneza.proxy

import java.util.Comparator
import java.util.Locale

// Orders apps by name, ignoring case.
internal class AppItemNameComparator : Comparator<AppItem> {
    /**
     * Locale.ROOT keeps lowercasing independent of device language; names differing only in case
     * compare as 0.
     */
    override fun compare(o1: AppItem, o2: AppItem): Int =
        compareValues(
            o1.name.lowercase(Locale.ROOT),
            o2.name.lowercase(Locale.ROOT),
        )
}
