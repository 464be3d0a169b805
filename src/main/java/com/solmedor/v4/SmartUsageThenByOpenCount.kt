/*
 * Wraps a comparator and breaks its ties by openCount ascending, so a less-opened record sorts
 * first.
 */
package com.solmedor.v4

import com.solmedor.v4.ChannelSmartFavoritesStore.SmartChannelUsage

class SmartUsageThenByOpenCount(
    private val previous: Comparator<SmartChannelUsage>
) : Comparator<SmartChannelUsage> {
    override fun compare(a: SmartChannelUsage, b: SmartChannelUsage): Int {
        val byPrevious = previous.compare(a, b)
        // The previous comparator's non-zero result always wins, and only ties reach this check.
        return if (byPrevious != 0) byPrevious else compareValues(
            a.openCount,
            b.openCount
        )
    }
}
