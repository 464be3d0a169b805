/*
 * Fetches one series from an Xtream get_series_info call and turns the JSON into a title, a season
 * list and an episode list. The class is a suspend function of CoroutineScope, so callers invoke
 * it like a lambda. Seasons come from the "seasons" array, and then from any "episodes" key that
 * has no season entry yet. Both lists are deduplicated and sorted, and the raw response text is
 * returned with them.
 */
package com.solmedor.v4

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Normaliza a resposta de `get_series_info` (Xtream). */
internal class SeriesInfoLoader(
        private val serverUrl: String,
        private val username: String,
        private val password: String,
        private val seriesId: Int,
        private val fallbackCover: String?
) : suspend (CoroutineScope) -> V4SeriesDetails {

    override suspend fun invoke(scope: CoroutineScope): V4SeriesDetails {
        // Trimming and dropping a trailing slash keeps the URL from getting "//player_api.php".
        val base = serverUrl.trim().removeSuffix("/")
        // Credentials are form-encoded so characters such as & or spaces don't break the query
        // string.
        val u = URLEncoder.encode(username, "UTF-8")
        val p = URLEncoder.encode(password, "UTF-8")
        val url =
                "$base/player_api.php?username=$u&password=$p&action=get_series_info&series_id=$seriesId"
        val raw = XtreamSeriesApi.httpGet(url)
        // JSONObject throws when the text is not a JSON object, so a bad response reaches the
        // caller as an exception.
        val root = JSONObject(raw)
        val info = root.optJSONObject("info")
        val title =
                info?.optString("name")?.takeIf { it.isNotBlank() }
                        ?: root.optString("name", "Série")
        val seasonsOut = mutableListOf<V4SeasonItem>()
        val episodes = mutableListOf<V4EpisodeItem>()

        val arrSeas = root.optJSONArray("seasons")
        if (arrSeas != null) {
            for (i in 0 until arrSeas.length()) {
                val o = arrSeas.optJSONObject(i) ?: continue
                // Tries season_number, then season_num, then season, and falls back to -1; a
                // missing or negative number skips the entry.
                val num =
                        o.optInt(
                                "season_number",
                                o.optInt("season_num", o.optInt("season", -1))
                        )
                if (num < 0) continue
                // A blank name becomes, for example, "Temporada 03" for season 3, while 12 stays
                // "Temporada 12".
                val nm =
                        o.optString("name", "").trim()
                                .ifBlank { "Temporada ${num.toString().padStart(2, '0')}" }
                val cov =
                        o.optString("cover", "").trim().ifBlank { fallbackCover }
                seasonsOut.add(V4SeasonItem(num, nm, cov))
            }
        }

        val epBySeason = root.optJSONObject("episodes")
        if (epBySeason != null) {
            // Non-integer keys and non-array values are skipped.
            epBySeason.keys().forEach { sk ->
                val sn = sk.toIntOrNull() ?: return@forEach
                val arr = epBySeason.optJSONArray(sk) ?: return@forEach
                if (seasonsOut.none { it.seasonNumber == sn }) {
                    seasonsOut.add(
                            V4SeasonItem(
                                    sn,
                                    "Temporada ${sn.toString().padStart(2, '0')}",
                                    fallbackCover
                            )
                    )
                }
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val eInfo = o.optJSONObject("info")
                    // A missing or zero id falls back to stream_id.
                    val eid =
                            o.optInt("id", 0).takeIf { it != 0 }
                                    ?: o.optInt("stream_id", 0)
                    // Without either number key, the 1-based array position is used, so the third
                    // entry becomes episode 3.
                    val enum =
                            o.optInt(
                                    "episode_num",
                                    o.optInt("episode_number", i + 1)
                            )
                    val et =
                            o.optString("title", "").trim().ifBlank { o.optString("name", "").trim() }
                                    .ifBlank { "Episódio ${enum.toString().padStart(2, '0')}" }
                    // The top-level field wins over the nested info object, and if both are absent
                    // the extension later defaults to "mp4".
                    val ext =
                            o.optString("container_extension", "").trim().ifBlank { null }
                                    ?: eInfo?.optString("container_extension", "")?.trim()?.ifBlank {
                                        null
                                    }
                    val direct =
                            o.optString("direct_source", "").trim().ifBlank { null }
                                    ?: eInfo?.optString("direct_source", "")?.trim()?.ifBlank { null }
                    // An entry with neither a non-zero id nor a direct source is dropped.
                    if (eid == 0 && direct.isNullOrBlank()) continue
                    episodes.add(
                            V4EpisodeItem(
                                    episodeId = eid,
                                    title = et,
                                    episodeNum = enum,
                                    seasonNumber = sn,
                                    containerExtension = ext ?: "mp4",
                                    directSource = direct
                            )
                    )
                }
            }
        }

        // distinctBy keeps the first season for each number, so entries from the seasons array win
        // over ones generated from episode keys.
        val uniqSeas =
                seasonsOut
                        .distinctBy { it.seasonNumber }
                        .sortedBy { it.seasonNumber }
        // Only exact repeats of season, id, number and title collapse, so the same id with a
        // different title is kept; the result is ordered by season, then by episode number.
        val uniqEp =
                episodes
                        .distinctBy { "${it.seasonNumber}_${it.episodeId}_${it.episodeNum}_${it.title}" }
                        .sortedWith(compareBy<V4EpisodeItem> { it.seasonNumber }.thenBy { it.episodeNum })

        return V4SeriesDetails(title, uniqSeas, uniqEp, raw)
    }
}
