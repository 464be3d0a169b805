package com.solmedor.v4

/**
 * Falls back to lastUpdatedAt, ascending, only when the previous comparator reports a tie.
 */
class SmartUsageThenByLastUpdated<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byPrevious = previous.compare(a, b)
        return if (byPrevious != 0) byPrevious else compareValues(
            (a as ChannelSmartFavoritesStore.SmartChannelUsage).lastUpdatedAt,
            (b as ChannelSmartFavoritesStore.SmartChannelUsage).lastUpdatedAt
        )
    }
}
