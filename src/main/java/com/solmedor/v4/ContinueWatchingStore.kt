/*
 * Keeps a per-profile continue-watching list as a JSON array string in private SharedPreferences,
 * with one key per profile. load parses the stored array, drops unusable entries and returns the
 * rest newest first. save writes at most the 50 most recent items. upsert loads the list, removes
 * any matching entry, adds the new one and saves. Null optional fields are written as empty
 * strings or -1 and turned back into null on load, so save and load must agree on those values.
 */
package com.solmedor.v4

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object ContinueWatchingStore {
    private const val PREFS_NAME = "ztv_continue_watching"
    private const val KEY_PREFIX = "continue_items"

    /**
     * For profile "p1" the key is "continue_items_p1".
     */
    private fun key(profileId: String): String = "${KEY_PREFIX}_$profileId"

    fun load(context: Context, profileId: String): MutableList<ContinueWatchingItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key falls back to "[]", which gives an empty list.
        val raw = prefs.getString(key(profileId), "[]").orEmpty()

        val out = mutableListOf<ContinueWatchingItem>()

        // A parse error ends reading at that point, and the items already added are still
        // returned.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Array entries that are not JSON objects are skipped.
                val o = arr.optJSONObject(i) ?: continue

                val item = ContinueWatchingItem(
                    contentId = o.optString("contentId").trim(),
                    title = o.optString("title").trim(),
                    streamUrl = o.optString("streamUrl").trim(),
                    imageUrl = o.optString("imageUrl").trim().ifBlank { null },
                    type = when (o.optString("type")) {
                        // Any other type string, including a missing one, is read as MOVIE.
                        ContinueItemType.SERIES_EPISODE.name -> ContinueItemType.SERIES_EPISODE
                        else -> ContinueItemType.MOVIE
                    },
                    categoryName = o.optString("categoryName").trim().ifBlank { null },
                    seriesId = o.optString("seriesId").trim().ifBlank { null },
                    seriesTitle = o.optString("seriesTitle").trim().ifBlank { null },
                    seasonNumber = o.optInt("seasonNumber", -1).takeIf { it >= 0 },
                    episodeNumber = o.optInt("episodeNumber", -1).takeIf { it >= 0 },
                    episodeTitle = o.optString("episodeTitle").trim().ifBlank { null },
                    positionMs = o.optLong("positionMs", 0L),
                    durationMs = o.optLong("durationMs", 0L),
                    lastUpdatedAt = o.optLong("lastUpdatedAt", 0L)
                )

                // An entry whose id, title or stream URL is blank after trimming is dropped.
                if (item.contentId.isBlank() || item.title.isBlank() || item.streamUrl.isBlank()) continue
                out.add(item)
            }
        } catch (_: Exception) {
        }

        // The newest entry comes first, whatever order the JSON was stored in.
        return out.sortedByDescending { it.lastUpdatedAt }.toMutableList()
    }

    fun save(context: Context, profileId: String, items: List<ContinueWatchingItem>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val arr = JSONArray()

        // Sorting before take(50) keeps the newest entries, so 60 items lose the 10 with the
        // oldest lastUpdatedAt.
        items.sortedByDescending { it.lastUpdatedAt }.take(50).forEach { item ->
            val o = JSONObject()
            o.put("contentId", item.contentId)
            o.put("title", item.title)
            o.put("streamUrl", item.streamUrl)
            o.put("imageUrl", item.imageUrl ?: "")
            o.put("type", item.type.name)
            o.put("categoryName", item.categoryName ?: "")
            o.put("seriesId", item.seriesId ?: "")
            o.put("seriesTitle", item.seriesTitle ?: "")
            o.put("seasonNumber", item.seasonNumber ?: -1)
            o.put("episodeNumber", item.episodeNumber ?: -1)
            o.put("episodeTitle", item.episodeTitle ?: "")
            o.put("positionMs", item.positionMs)
            o.put("durationMs", item.durationMs)
            o.put("lastUpdatedAt", item.lastUpdatedAt)
            arr.put(o)
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
            .putString(key(profileId), arr.toString())
            .apply()
    }

    fun upsert(context: Context, profileId: String, item: ContinueWatchingItem) {
        val all = load(context, profileId).toMutableList()

        // Movies match on contentId. Episodes match on seriesId, season and episode and ignore
        // contentId, so each episode keeps its own entry.
        all.removeAll {
            when (item.type) {
                ContinueItemType.MOVIE -> {
                    it.type == ContinueItemType.MOVIE && it.contentId == item.contentId
                }
                ContinueItemType.SERIES_EPISODE -> {
                    it.type == ContinueItemType.SERIES_EPISODE &&
                            it.seriesId == item.seriesId &&
                            it.seasonNumber == item.seasonNumber &&
                            it.episodeNumber == item.episodeNumber
                }
            }
        }

        // Only re-insert if the item should still appear in Continue Watching;
        // otherwise the removal above drops it from the list.
        if (item.shouldAppearInContinueWatching) {
            // Index 0 is not final, because save sorts again by lastUpdatedAt.
            all.add(0, item)
        }

        // Because save keeps only 50 entries, an upsert into a full list can drop the oldest one.
        save(context, profileId, all)
    }

    fun clearAll(context: Context, profileId: String) {
        // This stores an empty array instead of removing the key, and load then returns an empty
        // list.
        save(context, profileId, emptyList())
    }
}
