package com.solmedor.v4

import com.solmedor.v4.ChannelSmartFavoritesStore.SmartChannelUsage

/**
 * Chains onto a prior comparator and breaks its ties with a descending open count.
 */
class SmartUsagePairThenByOpenCountDescending(
    private val previous: Comparator<Pair<*, SmartChannelUsage>>
) : Comparator<Pair<*, SmartChannelUsage>> {
    /**
     * The pair's first element is never read, so this works for any key type; only the usage in
     * second breaks ties.
     */
    override fun compare(a: Pair<*, SmartChannelUsage>, b: Pair<*, SmartChannelUsage>): Int {
        val byPrevious = previous.compare(a, b)
        // Ties are broken by open count, highest first.
        return if (byPrevious != 0) byPrevious else compareValues(
            b.second.openCount,
            a.second.openCount
        )
    }
}
