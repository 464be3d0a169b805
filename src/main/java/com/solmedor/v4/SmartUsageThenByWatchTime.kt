package com.solmedor.v4

/**
 * Falls back to total watch time, ascending, only when the previous comparator returns zero for
 * the pair.
 */
class SmartUsageThenByWatchTime<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byPrevious = previous.compare(a, b)
        return if (byPrevious != 0) byPrevious else compareValues(
            (a as ChannelSmartFavoritesStore.SmartChannelUsage).totalWatchTimeMs,
            (b as ChannelSmartFavoritesStore.SmartChannelUsage).totalWatchTimeMs
        )
    }
}
