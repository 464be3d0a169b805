/*
 * Holds the current series episode and the episode after it as process-wide mutable fields that
 * any caller can read or write. Every field starts as null, and clear resets all eight together,
 * so readers must handle null for each one.
 */
package com.solmedor.v4

object SeriesNextManager {
    var currentSeriesId: Int? = null
    var currentSeriesName: String? = null

    var currentEpisodeTitle: String? = null
    var currentEpisodeUrl: String? = null

    var nextEpisodeTitle: String? = null
    var nextEpisodeUrl: String? = null

    var nextEpisodeSeasonNumber: Int? = null
    var nextEpisodeNumber: Int? = null

    fun clear() {
        currentSeriesId = null
        currentSeriesName = null
        currentEpisodeTitle = null
        currentEpisodeUrl = null
        nextEpisodeTitle = null
        nextEpisodeUrl = null
        nextEpisodeSeasonNumber = null
        nextEpisodeNumber = null
    }
}
