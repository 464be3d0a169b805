package com.solmedor.v4

/**
 * Falls back to open count, ascending, only when the previous comparator returns zero for the
 * pair.
 */
class SmartUsageThenByOpenCount<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val byPrevious = previous.compare(a, b)
        return if (byPrevious != 0) byPrevious else compareValues(
            (a as ChannelSmartFavoritesStore.SmartChannelUsage).openCount,
            (b as ChannelSmartFavoritesStore.SmartChannelUsage).openCount
        )
    }
}
