package com.solmedor.v4

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on in the app's local stores. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun item(id: String, positionMs: Long, updatedAt: Long, type: ContinueItemType = ContinueItemType.MOVIE, season: Int? = null, episode: Int? = null) =
        ContinueWatchingItem(
            contentId = id, title = "T $id", streamUrl = "http://x/$id", type = type, seriesId = if (type == ContinueItemType.MOVIE) null else "s1",
            seasonNumber = season, episodeNumber = episode, positionMs = positionMs, durationMs = 100_000L, lastUpdatedAt = updatedAt
        )

    @Test fun continueWatchingUpsertMatchingWindowCapAndBadData() {
        ContinueWatchingStore.upsert(context, "p", item("a", 20_000, 1))
        ContinueWatchingStore.upsert(context, "p", item("a", 50_000, 2))
        assertEquals(listOf(50_000L), ContinueWatchingStore.load(context, "p").map { it.positionMs })
        // An episode is matched by series, season and episode, not by its id.
        ContinueWatchingStore.upsert(context, "p", item("e1", 30_000, 3, ContinueItemType.SERIES_EPISODE, 1, 2))
        ContinueWatchingStore.upsert(context, "p", item("e1-novo", 40_000, 4, ContinueItemType.SERIES_EPISODE, 1, 2))
        assertEquals(listOf("e1-novo", "a"), ContinueWatchingStore.load(context, "p").map { it.contentId })
        // Past 94 % (or under 3 %) the entry leaves the list.
        ContinueWatchingStore.upsert(context, "p", item("a", 95_000, 5))
        ContinueWatchingStore.upsert(context, "p", item("b", 16_000, 6).copy(durationMs = 1_000_000L))
        assertEquals(listOf("e1-novo"), ContinueWatchingStore.load(context, "p").map { it.contentId })

        ContinueWatchingStore.save(context, "p", (1..60).map { item("m$it", 20_000, it.toLong()) })
        val kept = ContinueWatchingStore.load(context, "p")
        assertEquals(50, kept.size)
        assertEquals("m60", kept.first().contentId)
        assertEquals("m11", kept.last().contentId)

        val prefs = context.getSharedPreferences("ztv_continue_watching", 0)
        prefs.edit().putString("continue_items_q", """[{"contentId":"x","title":"","streamUrl":"u"},{"contentId":"y","title":"Y","streamUrl":"u"},""").commit()
        assertTrue(ContinueWatchingStore.load(context, "q").isEmpty())
        prefs.edit().putString("continue_items_q", """[{"contentId":"x","title":"","streamUrl":"u"},{"contentId":"y","title":"Y","streamUrl":"u","type":"?"}]""").commit()
        assertEquals(listOf("y" to ContinueItemType.MOVIE), ContinueWatchingStore.load(context, "q").map { it.contentId to it.type })
    }

    @Test fun smartFavoritesNamesLegacyFloorAndTopIds() {
        assertEquals("espn", ChannelSmartFavoritesStore.normalizeSmartName("ESPN FHD [Alt] (BR) 2"))
        assertEquals("cine classico", ChannelSmartFavoritesStore.normalizeSmartName("Cine-Clássico H.265"))
        assertEquals("hd", ChannelSmartFavoritesStore.normalizeSmartName("HD"))

        context.getSharedPreferences("ztv_v4_channel_smart_favorites", 0).edit()
            .putString("smart_favorite_usage_p", """{"7":3,"8":0,"x":5}""").commit()
        val legacy = ChannelSmartFavoritesStore.loadUsage(context, "p")
        assertEquals(setOf(7), legacy.keys)
        assertEquals(3, legacy.getValue(7).openCount)

        ChannelSmartFavoritesStore.registerWatchTime(context, "p", "Globo HD", 119_999L)
        assertEquals(setOf(7), ChannelSmartFavoritesStore.loadUsage(context, "p").keys)
        ChannelSmartFavoritesStore.registerOpen(context, "p", 10, "Globo HD")
        ChannelSmartFavoritesStore.registerWatchTime(context, "p", "GLOBO FHD", 200_000L)
        ChannelSmartFavoritesStore.registerWatchTime(context, "p", "Cine Clássico", 300_000L)
        ChannelSmartFavoritesStore.registerWatchTime(context, "p", "Sem Canal", 900_000L)
        val usage = ChannelSmartFavoritesStore.loadUsage(context, "p")
        assertEquals(200_000L, usage.getValue(10).totalWatchTimeMs)

        val channels = listOf(V4ChannelItem(10, "Globo HD", "1"), V4ChannelItem(20, "Cine Clássico [Alt]", "1"), V4ChannelItem(7, "Outro", "1"))
        // Most watched first; a name-only entry lands on the channel of the same name; no match, no entry.
        assertEquals(listOf(20, 10), ChannelSmartFavoritesStore.getTopIds(usage, channels))
        assertEquals(listOf(20), ChannelSmartFavoritesStore.getTopIds(usage, channels, limit = 1))
    }

    @Test fun profileStorageSkipsBadEntriesAndStaleActiveProfile() {
        context.getSharedPreferences("ztv_profiles_prefs", 0).edit()
            .putString("profiles_json", """[{"id":"a","name":" Ana "},{"id":"","name":"X"},{"id":"b","name":"  "},3,{"id":"c","name":"Caio"}]""").commit()
        assertEquals(listOf(AppProfile("a", "Ana"), AppProfile("c", "Caio")), ProfileStorage.loadProfiles(context))

        ProfileStorage.setActiveProfileId(context, "c")
        assertEquals("Caio", ProfileStorage.getActiveProfile(context)?.name)
        ProfileStorage.deleteProfile(context, "c")
        assertNull(ProfileStorage.getActiveProfile(context))
        ProfileStorage.updateProfileName(context, "a", "Ana Clara")
        val added = ProfileStorage.addProfile(context, ProfileStorage.getNextProfileName(ProfileStorage.loadProfiles(context)), 0)
        assertEquals(listOf("Ana Clara", "Perfil 2"), ProfileStorage.loadProfiles(context).map { it.name })
        assertEquals(added, ProfileStorage.loadProfiles(context).last())
        ProfileStorage.clearActiveProfile(context)
        assertNull(ProfileStorage.getActiveProfileId(context))
    }
}
