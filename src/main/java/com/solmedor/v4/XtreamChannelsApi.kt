/*
 * Downloads live-channel categories and live streams from player_api.php and turns the JSON arrays
 * into V4ChannelCategory and V4ChannelItem lists. Both fetches build their URL with actionUrl and
 * read the body through XtreamSeriesApi.httpGet. They then walk the array and drop entries that
 * lack the fields they need, so one bad entry never fails the whole list.
 */
package com.solmedor.v4

import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Client for the player_api.php live endpoints, written like XtreamSeriesApi and sharing its
 * httpGet; every fetch runs on Dispatchers.IO.
 */
object XtreamChannelsApi {

    internal fun actionUrl(serverUrl: String, username: String, password: String, action: String): String {
        val u = URLEncoder.encode(username, "UTF-8")
        val p = URLEncoder.encode(password, "UTF-8")
        return "${serverUrl.trim().removeSuffix("/")}/player_api.php?username=$u&password=$p&action=$action"
    }

    suspend fun fetchChannelCategories(
        serverUrl: String,
        username: String,
        password: String
    ): List<V4ChannelCategory> = withContext(Dispatchers.IO) {
        // The JSONArray constructor throws JSONException when the body is not a JSON array, for
        // example an error object. The exception reaches the caller instead of producing an empty
        // list.
        val arr = JSONArray(XtreamSeriesApi.httpGet(actionUrl(serverUrl, username, password, "get_live_categories")))
        val out = ArrayList<V4ChannelCategory>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("category_id").trim()
            val name = obj.optString("category_name").trim()
            if (id.isNotBlank() && name.isNotBlank()) out.add(V4ChannelCategory(id, name))
        }
        // Categories are returned sorted by lowercase name in the device locale, whatever order
        // the server sends. Channels from fetchChannels keep the server's order.
        out.sortedBy { it.name.lowercase(Locale.getDefault()) }
    }

    suspend fun fetchChannels(
        serverUrl: String,
        username: String,
        password: String
    ): List<V4ChannelItem> = withContext(Dispatchers.IO) {
        val arr = JSONArray(XtreamSeriesApi.httpGet(actionUrl(serverUrl, username, password, "get_live_streams")))
        val out = ArrayList<V4ChannelItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // A missing or unparsable stream_id yields 0, which is then rejected together with
            // blank names.
            val streamId = obj.optInt("stream_id", 0)
            val name = obj.optString("name", "").trim()
            if (streamId == 0 || name.isBlank()) continue
            // A blank or missing category_id is stored as null rather than an empty string.
            out.add(V4ChannelItem(streamId, name, obj.optString("category_id", "").trim().ifBlank { null }))
        }
        out
    }
}
