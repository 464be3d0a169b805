/*
 * Holds a saved playback position and derives from it a progress percent and whether the entry
 * belongs in continue watching.
 */
package com.solmedor.v4

data class ContinueWatchingItem(
    val contentId: String,
    val title: String,
    val streamUrl: String,
    val imageUrl: String? = null,
    val type: ContinueItemType,

    val categoryName: String? = null,
    val seriesId: String? = null,
    val seriesTitle: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val episodeTitle: String? = null,

    val positionMs: Long,
    val durationMs: Long,
    val lastUpdatedAt: Long
) {
    val progressPercent: Int
        get() {
            // A zero or negative duration yields 0 rather than dividing by zero.
            if (durationMs <= 0L) return 0
            return ((positionMs * 100L) / durationMs).toInt().coerceIn(0, 100)
        }

    /**
     * Both a 15-second floor and a 3–94% band must hold; for example, 20,000 of 100,000 ms gives
     * 20%, so it shows.
     */
    val shouldAppearInContinueWatching: Boolean
        get() = positionMs > 15_000L && progressPercent in 3..94
}
