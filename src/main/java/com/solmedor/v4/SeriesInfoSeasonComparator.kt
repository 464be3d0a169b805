package com.solmedor.v4

/**
 * Orders seasons by ascending seasonNumber; the casts assume V4SeasonItem elements.
 */
class SeriesInfoSeasonComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int = compareValues((a as V4SeasonItem).seasonNumber, (b as V4SeasonItem).seasonNumber) }
