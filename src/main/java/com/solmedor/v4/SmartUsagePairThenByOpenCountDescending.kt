package com.solmedor.v4

/**
 * Chains onto a prior comparator and breaks its ties with a descending open count; elements must
 * be Pairs whose second is SmartChannelUsage.
 */
class SmartUsagePairThenByOpenCountDescending<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byPrevious = previous.compare(a, b)
        // Ties are broken by open count, highest first.
        return if (byPrevious != 0) byPrevious else compareValues(
            (b as Pair<*, ChannelSmartFavoritesStore.SmartChannelUsage>).second.openCount,
            (a as Pair<*, ChannelSmartFavoritesStore.SmartChannelUsage>).second.openCount
        )
    }
}
