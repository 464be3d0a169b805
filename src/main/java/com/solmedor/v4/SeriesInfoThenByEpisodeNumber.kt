/*
 * Orders episodes by the wrapped comparator and breaks its ties by ascending episodeNum.
 */
package com.solmedor.v4

class SeriesInfoThenByEpisodeNumber(private val thenBy: Comparator<V4EpisodeItem>) : Comparator<V4EpisodeItem> {
    override fun compare(a: V4EpisodeItem, b: V4EpisodeItem): Int {
        val c = thenBy.compare(a, b)
        return if (c != 0) c else compareValues(a.episodeNum, b.episodeNum)
    }
}
