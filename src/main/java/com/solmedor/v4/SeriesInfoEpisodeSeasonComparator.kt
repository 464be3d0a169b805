package com.solmedor.v4

/**
 * Primary episode order: ascending seasonNumber.
 */
class SeriesInfoEpisodeSeasonComparator : Comparator<V4EpisodeItem> {
    /**
     * Episodes in the same season compare as equal, so their order comes from a further comparator
     * or the existing order.
     */
    override fun compare(a: V4EpisodeItem, b: V4EpisodeItem): Int = compareValues(a.seasonNumber, b.seasonNumber)
}
