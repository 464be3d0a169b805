package com.solmedor.v4

/**
 * Orders SmartChannelUsage values by ChannelSmartFavoritesStore.score, lowest first; any other
 * element type fails the cast.
 */
class SmartUsageScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            ChannelSmartFavoritesStore.score(a as ChannelSmartFavoritesStore.SmartChannelUsage),
            ChannelSmartFavoritesStore.score(b as ChannelSmartFavoritesStore.SmartChannelUsage)
        )
    }
}
