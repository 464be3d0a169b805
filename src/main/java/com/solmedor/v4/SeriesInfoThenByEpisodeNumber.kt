package com.solmedor.v4

/**
 * Falls back to episodeNum only when the wrapped comparator reports a tie.
 */
class SeriesInfoThenByEpisodeNumber<T>(private val thenBy: Comparator<T>) : Comparator<T> { override fun compare(a: T, b: T): Int { val c = thenBy.compare(a, b); return if (c != 0) c else compareValues((a as V4EpisodeItem).episodeNum, (b as V4EpisodeItem).episodeNum) } }
