/*
 * Fetches series categories, the series list and per-series details from a player_api.php
 * endpoint, and builds playback URLs for episodes. Both list fetchers trim the server URL,
 * URL-encode the credentials and GET a JSON array through httpGet on the IO dispatcher. They then
 * drop incomplete entries and sort the rest by lowercased name. buildEpisodeUrl makes no network
 * call and prefers the episode's own http(s) source.
 */
package com.solmedor.v4

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

object XtreamSeriesApi {

    suspend fun fetchSeriesCategories(
        serverUrl: String,
        username: String,
        password: String
    ): List<V4SeriesCategory> = withContext(Dispatchers.IO) {
        val cleanServer = serverUrl.trim().removeSuffix("/")
        val u = URLEncoder.encode(username, "UTF-8")
        val p = URLEncoder.encode(password, "UTF-8")

        val url = "$cleanServer/player_api.php?username=$u&password=$p&action=get_series_categories"
        val body = httpGet(url)

        // JSONArray throws if the body is not a JSON array, so a reply shaped as an object fails
        // the whole call.
        val arr = JSONArray(body)
        val out = ArrayList<V4SeriesCategory>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("category_id").trim()
            val name = obj.optString("category_name").trim()
            // Entries with a blank id or name are skipped rather than kept with empty fields.
            if (id.isNotBlank() && name.isNotBlank()) out.add(V4SeriesCategory(id, name))
        }
        // Sorting uses the device default locale, so order can vary between locales; a new sorted
        // list is returned.
        out.sortedBy { it.name.lowercase(Locale.getDefault()) }
    }

    suspend fun fetchSeries(
        serverUrl: String,
        username: String,
        password: String
    ): List<V4Serie> = withContext(Dispatchers.IO) {
        val cleanServer = serverUrl.trim().removeSuffix("/")
        val u = URLEncoder.encode(username, "UTF-8")
        val p = URLEncoder.encode(password, "UTF-8")

        val url = "$cleanServer/player_api.php?username=$u&password=$p&action=get_series"
        val body = httpGet(url)

        val arr = JSONArray(body)
        val out = ArrayList<V4Serie>(arr.length())

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue

            // A missing or non-numeric series_id becomes 0, and such entries are skipped, as are
            // entries with a blank name.
            val seriesId = obj.optInt("series_id", 0)
            val name = obj.optString("name", "").trim()
            if (seriesId == 0 || name.isBlank()) continue

            // Blank cover, plot or category_id values are stored as null rather than as empty
            // strings.
            out.add(
                V4Serie(
                    seriesId = seriesId,
                    name = name,
                    cover = obj.optString("cover", "").trim().ifBlank { null },
                    plot = obj.optString("plot", "").trim().ifBlank { null },
                    categoryId = obj.optString("category_id", "").trim().ifBlank { null }
                )
            )
        }

        out.sortedBy { it.name.lowercase(Locale.getDefault()) }
    }

    /**
     * Runs SeriesInfoLoader, built from the same arguments, as the block on the IO dispatcher and
     * returns its result.
     */
    suspend fun fetchSeriesInfo(
        serverUrl: String,
        username: String,
        password: String,
        seriesId: Int,
        fallbackCover: String?
    ): V4SeriesDetails = withContext(
        Dispatchers.IO,
        SeriesInfoLoader(serverUrl, username, password, seriesId, fallbackCover)
    )

    fun buildEpisodeUrl(
        serverUrl: String,
        username: String,
        password: String,
        episode: V4EpisodeItem
    ): String {
        val direct = episode.directSource?.trim()
        // Only an absolute http or https directSource is returned unchanged; anything else falls
        // through to the server path form.
        if (!direct.isNullOrBlank() && (direct.startsWith("http://") || direct.startsWith("https://"))) return direct

        val s = serverUrl.trim().removeSuffix("/")
        // A missing or blank extension defaults to "mp4", so episode 123 gives
        // "<server>/series/<user>/<pass>/123.mp4" with the credentials inserted as given.
        val ext = episode.containerExtension?.trim().takeIf { !it.isNullOrBlank() } ?: "mp4"
        return "$s/series/$username/$password/${episode.episodeId}.$ext"
    }

    internal fun httpGet(urlString: String): String {
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
            doInput = true
            setRequestProperty("User-Agent", "ZTV-V4-Series")
        }

        try {
            val code = conn.responseCode
            // On a non-2xx status the error stream is read when present, so the server's body can
            // be put into the exception.
            val stream = if (code in 200..299) BufferedInputStream(conn.inputStream)
            else BufferedInputStream(conn.errorStream ?: conn.inputStream)
            val text = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            // The thrown message carries the status and the body, for example "HTTP 401 - <body
            // text>".
            if (code !in 200..299) throw Exception("HTTP $code - $text")
            return text
        } finally {
            // Disconnecting in finally runs both after a normal return and after any thrown error.
            conn.disconnect()
        }
    }
}
