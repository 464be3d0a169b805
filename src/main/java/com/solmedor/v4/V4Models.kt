/*
 * Immutable catalogue records for categories, movies, live channels, series, seasons and episodes.
 * The player_api.php clients build them and the screens read them. V4SeriesDetails groups one
 * series' seasons and episodes together with a raw string.
 */
package com.solmedor.v4

// Catalogue items as the panel's player_api.php lists them.

data class V4MovieCategory(val id: String, val name: String)

data class V4MovieItem(
    val streamId: Int,
    val name: String,
    val categoryId: String?,
    val containerExtension: String
)

data class V4ChannelCategory(val id: String, val name: String)

data class V4ChannelItem(
    val streamId: Int,
    val name: String,
    val categoryId: String?
)

data class V4SeriesCategory(val id: String, val name: String)

data class V4Serie(
    val seriesId: Int,
    val name: String,
    val cover: String?,
    val plot: String?,
    val categoryId: String?
)

data class V4SeasonItem(val seasonNumber: Int, val name: String, val cover: String?)

/**
 * An episode's URL is built from these fields. In ParsingTest, buildEpisodeUrl returns
 * directSource when it is set. Otherwise it joins the server, credentials, episodeId and
 * containerExtension.
 */
data class V4EpisodeItem(
    val episodeId: Int,
    val title: String,
    val episodeNum: Int,
    val seasonNumber: Int,
    val containerExtension: String?,
    val directSource: String?
)

data class V4SeriesDetails(
    val title: String,
    val seasons: List<V4SeasonItem>,
    val episodes: List<V4EpisodeItem>,
    val raw: String
)
