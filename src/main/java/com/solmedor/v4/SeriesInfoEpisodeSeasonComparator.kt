package com.solmedor.v4

/**
 * Primary episode order: ascending seasonNumber, assuming V4EpisodeItem elements.
 */
class SeriesInfoEpisodeSeasonComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int = compareValues((a as V4EpisodeItem).seasonNumber, (b as V4EpisodeItem).seasonNumber) }
