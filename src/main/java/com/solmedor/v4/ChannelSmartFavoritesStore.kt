/*
 * Records, per profile, how often and for how long each live channel is watched, stores it as JSON
 * in SharedPreferences, and ranks the channels that count as smart favorites. When the profile id
 * is not blank, registerOpen and registerWatchTime load the stored map, change one entry, write
 * the whole map back and return it. loadUsage also accepts an older layout where each value is a
 * bare open count. normalizeSmartName strips quality and region tags so that variants of one
 * channel share a key. registerWatchTime matches entries by that key, and getTopIds groups by it
 * before mapping each group onto a channel in the current list.
 */
package com.solmedor.v4

import android.content.Context
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

object ChannelSmartFavoritesStore {

    private const val PREFS_NAME = "ztv_v4_channel_smart_favorites"
    /**
     * Default number of ids that getTopIds returns.
     */
    private const val MAX_SMART_ITEMS = 30
    /**
     * Two minutes. Sessions shorter than this are ignored by registerWatchTime, and entries below
     * it in total are not smart favorites.
     */
    private const val MIN_WATCH_TIME_MS = 120_000L

    /**
     * One stored entry. streamId is either a real channel id or a negative id made by
     * registerWatchTime, and normalizedName is the key used to match and group variants.
     */
    data class SmartChannelUsage(
        val streamId: Int,
        val channelName: String,
        val normalizedName: String,
        val openCount: Int,
        val totalWatchTimeMs: Long,
        val lastUpdatedAt: Long
    )

    /**
     * Example: "Globo HD (Backup)" becomes "globo hd (backup)", then "globo  (backup)" once "hd"
     * is dropped, and finally "globo" after the parentheses go.
     */
    fun normalizeSmartName(value: String): String {
        var text = normalizeChannelText(value)
        val removableWords = listOf(
            "full hd",
            "fhd",
            "hd",
            "sd",
            "uhd",
            "4k",
            "h265",
            "h 265",
            "hevc",
            "br",
            "bra",
            "brasil",
            "pt",
            "backup",
            "bk",
            "alta",
            "baixa"
        )

        /**
         * A word is removed only when it stands alone between spaces or string ends, so "br"
         * inside "[br]" or "brasil" survives this step. "full hd" comes before "hd" in the list so
         * the two-word tag is removed as a whole.
         */
        removableWords.forEach { word ->
            text = text.replace(Regex("(^|\\s)${Regex.escape(word)}(\\s|$)"), " ")
        }

        /**
         * Brackets and parentheses are stripped after the word pass, taking any tags inside them
         * along.
         */
        text = text.replace(Regex("\\[[^]]*]"), " ")
        text = text.replace(Regex("\\([^)]*\\)"), " ")
        /**
         * Drops standalone one- or two-digit numbers such as "24". Three-digit runs like "265" are
         * kept.
         */
        text = text.replace(Regex("\\b\\d{1,2}\\b"), " ")
        text = text.replace(Regex("\\s+"), " ").trim()

        /**
         * If stripping leaves nothing, as with "HD", the plain normalized text "hd" is used so the
         * key is never blank for non-blank input.
         */
        return text.ifBlank { normalizeChannelText(value) }
    }

    /**
     * Lower case without accents; punctuation other than brackets and parentheses becomes a space,
     * so "ESPN-HD" and "ESPN.HD" both read "espn hd" and "[...]" / "(...)" can still be removed.
     */
    fun normalizeChannelText(value: String): String {
        // NFD splits a letter such as "ã" into "a" plus a combining mark, which the next step
        // deletes.
        return Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace(Regex("[^a-z0-9\\[\\]()\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Each profile's whole usage map is kept as one JSON string under its own key.
     */
    private fun key(profileId: String): String {
        return "smart_favorite_usage_$profileId"
    }

    fun loadUsage(context: Context, profileId: String): Map<Int, SmartChannelUsage> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as "", which gives an empty map.
        val raw = prefs.getString(key(profileId), "").orEmpty()
        if (raw.isBlank()) return emptyMap()

        return try {
            val json = JSONObject(raw)
            val output = mutableMapOf<Int, SmartChannelUsage>()

            json.keys().forEach { idText ->
                val streamId = idText.toIntOrNull() ?: return@forEach
                val value = json.opt(idText)

                if (value is JSONObject) {
                    val channelName = value.optString("channelName", "").trim()
                    val normalizedName = value.optString("normalizedName", "").trim()
                    val openCount = value.optInt("openCount", 0)
                    val totalWatchTimeMs = value.optLong("totalWatchTimeMs", 0L)
                    val lastUpdatedAt = value.optLong("lastUpdatedAt", 0L)

                    // Entries with neither opens nor watch time are dropped, matching the filter
                    // in saveUsage.
                    if (openCount > 0 || totalWatchTimeMs > 0L) {
                        output[streamId] = SmartChannelUsage(
                            streamId = streamId,
                            channelName = channelName,
                            normalizedName = normalizedName.ifBlank {
                                // Rebuilds the matching key when it was not stored, falling back
                                // to the id text if the name is blank too.
                                normalizeSmartName(channelName.ifBlank { streamId.toString() })
                            },
                            openCount = openCount,
                            totalWatchTimeMs = totalWatchTimeMs,
                            lastUpdatedAt = lastUpdatedAt
                        )
                    }
                } else {
                    // Older format: the value is just the open count.
                    val legacyCount = json.optInt(idText, 0)

                    // Legacy entries get the id text as their key and no watch time, so they rank
                    // only after later watch time is added to them.
                    if (legacyCount > 0) {
                        output[streamId] = SmartChannelUsage(
                            streamId = streamId,
                            channelName = "",
                            normalizedName = streamId.toString(),
                            openCount = legacyCount,
                            totalWatchTimeMs = 0L,
                            lastUpdatedAt = 0L
                        )
                    }
                }
            }

            output
        } catch (_: Exception) {
            emptyMap()
        }
    }

    fun saveUsage(
        context: Context,
        profileId: String,
        usage: Map<Int, SmartChannelUsage>
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = JSONObject()

        // The stored string is rebuilt from the full map each time, not merged.
        usage.forEach { (streamId, data) ->
            if (data.openCount <= 0 && data.totalWatchTimeMs <= 0L) return@forEach

            val item = JSONObject()
            item.put("channelName", data.channelName)
            item.put("normalizedName", data.normalizedName)
            item.put("openCount", data.openCount)
            item.put("totalWatchTimeMs", data.totalWatchTimeMs)
            item.put("lastUpdatedAt", data.lastUpdatedAt)
            json.put(streamId.toString(), item)
        }

        // apply() updates the in-memory preferences at once, so a load right after this sees the
        // new map while the disk write finishes later.
        prefs.edit().putString(key(profileId), json.toString()).apply()
    }

    fun registerOpen(
        context: Context,
        profileId: String,
        streamId: Int,
        channelName: String
    ): Map<Int, SmartChannelUsage> {
        // With a blank profile nothing is written and only the stored map is returned.
        if (profileId.isBlank()) return loadUsage(context, profileId)

        val current = loadUsage(context, profileId).toMutableMap()
        val old = current[streamId]
        val normalizedName = normalizeSmartName(channelName)

        // Increments the open count and keeps the watch time, while the latest name and its key
        // replace the old ones.
        current[streamId] = SmartChannelUsage(
            streamId = streamId,
            channelName = channelName,
            normalizedName = normalizedName,
            openCount = (old?.openCount ?: 0) + 1,
            totalWatchTimeMs = old?.totalWatchTimeMs ?: 0L,
            lastUpdatedAt = System.currentTimeMillis()
        )

        saveUsage(context, profileId, current)
        return current
    }

    fun registerWatchTime(
        context: Context,
        profileId: String,
        channelName: String,
        watchTimeMs: Long
    ): Map<Int, SmartChannelUsage> {
        if (profileId.isBlank()) return loadUsage(context, profileId)
        if (channelName.isBlank()) return loadUsage(context, profileId)
        // Sessions under two minutes leave the store unchanged.
        if (watchTimeMs < MIN_WATCH_TIME_MS) return loadUsage(context, profileId)

        val current = loadUsage(context, profileId).toMutableMap()
        val normalizedName = normalizeSmartName(channelName)

        // Matching is by normalized name, not id, so watch time goes to the first entry in map
        // order that shares the key. An unmatched name gets -(abs(hash) coerced to at least 1), so
        // a hash of 0 gives -1.
        val existingEntry = current.entries
            .firstOrNull { (_, data) -> data.normalizedName == normalizedName }

        // Unknown channels get a negative id derived from the normalized name.
        val streamId = existingEntry?.key
            ?: -abs(normalizedName.hashCode()).coerceAtLeast(1)

        val old = existingEntry?.value

        current[streamId] = SmartChannelUsage(
            streamId = streamId,
            channelName = if (old?.channelName.isNullOrBlank()) {
                channelName
            } else {
                old?.channelName.orEmpty()
            },
            normalizedName = normalizedName,
            openCount = old?.openCount ?: 0,
            totalWatchTimeMs = (old?.totalWatchTimeMs ?: 0L) + watchTimeMs,
            lastUpdatedAt = System.currentTimeMillis()
        )

        saveUsage(context, profileId, current)
        return current
    }

    /**
     * The ranking score is simply total watch time.
     */
    internal fun score(data: SmartChannelUsage): Long {
        return data.totalWatchTimeMs
    }

    fun getScore(data: SmartChannelUsage?): Long {
        return if (data == null) 0L else score(data)
    }

    fun isSmartFavorite(data: SmartChannelUsage?): Boolean {
        return data != null && data.totalWatchTimeMs >= MIN_WATCH_TIME_MS
    }

    /**
     * Returns real channel ids from channels, best first, for entries that reached two minutes,
     * with at most one id per normalized name.
     */
    fun getTopIds(
        usage: Map<Int, SmartChannelUsage>,
        channels: List<V4ChannelItem>,
        limit: Int = MAX_SMART_ITEMS
    ): List<Int> {
        if (usage.isEmpty() || channels.isEmpty()) return emptyList()

        val channelsById = channels.associateBy { it.streamId }
        // Channel names are normalized the same way as stored keys so that entries with synthetic
        // ids can be resolved.
        val channelsByName = channels.groupBy { normalizeSmartName(it.name) }

        return usage.values
            .asSequence()
            .filter { isSmartFavorite(it) }
            .groupBy { it.normalizedName }
            .mapNotNull { (_, variants) ->
                val best = variants.maxWithOrNull(
                    compareBy<SmartChannelUsage> { it.totalWatchTimeMs }
                        .thenBy { it.openCount }
                        .thenBy { it.lastUpdatedAt }
                        .thenBy { it.streamId > 0 }
                ) ?: return@mapNotNull null

                // The stored id is used when it is in the list; otherwise the first channel whose
                // name normalizes to the same key is used, and if none does the group is dropped.
                val realChannel = channelsById[best.streamId]

                if (realChannel != null) {
                    realChannel.streamId to best
                } else {
                    channelsByName[best.normalizedName]?.firstOrNull()?.let { sameNameChannel ->
                        sameNameChannel.streamId to best
                    }
                }
            }
            .sortedWith(
                compareByDescending<Pair<Int, SmartChannelUsage>> { score(it.second) }
                    .thenByDescending { it.second.totalWatchTimeMs }
                    .thenByDescending { it.second.lastUpdatedAt }
                    .thenBy { channelsById[it.first]?.name?.lowercase(Locale.getDefault()).orEmpty() }
            )
            .map { it.first }
            .take(limit)
    }
}
