package com.solmedor.v4

/**
 * Orders seasons by ascending seasonNumber.
 */
class SeriesInfoSeasonComparator : Comparator<V4SeasonItem> {
    /**
     * Equal season numbers compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: V4SeasonItem, b: V4SeasonItem): Int = compareValues(a.seasonNumber, b.seasonNumber)
}
