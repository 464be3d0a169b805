/*
 * Compares usage records by the store's computed score; equal scores return 0, leaving ties to any
 * comparator chained after it.
 */
package com.solmedor.v4

import com.solmedor.v4.ChannelSmartFavoritesStore.SmartChannelUsage

/**
 * Orders SmartChannelUsage values by ChannelSmartFavoritesStore.score, lowest first.
 */
class SmartUsageScoreComparator : Comparator<SmartChannelUsage> {
    override fun compare(a: SmartChannelUsage, b: SmartChannelUsage): Int {
        return compareValues(
            ChannelSmartFavoritesStore.score(a),
            ChannelSmartFavoritesStore.score(b)
        )
    }
}
