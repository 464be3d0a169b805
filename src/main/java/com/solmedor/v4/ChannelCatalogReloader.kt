/*
 * Performs the catalog reload as a suspend function object. It fetches categories and rebuilds
 * categoriesMap, then fetches channels into allChannels and resets visibleCount. It then mirrors
 * both into ChannelScreenMemory and reloads smart-favorite usage for currentProfileId.
 */
package com.solmedor.v4

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * Same reload sequence as ChannelCatalogLoader; the two must change together
 * to behave the same.
 */
internal class ChannelCatalogReloader(
    private val serverUrl: String,
    private val username: String,
    private val password: String,
    private val categoriesMap: SnapshotStateMap<String, String>,
    private val context: Context,
    private val currentProfileId: String,
    private val isLoading: MutableState<Boolean>,
    private val loadingMessage: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val allChannels: MutableState<List<V4ChannelItem>>,
    private val visibleCount: MutableState<Int>,
    private val smartFavoriteUsage: MutableState<Map<Int, ChannelSmartFavoritesStore.SmartChannelUsage>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        isLoading.value = true
        loadingMessage.value = "Recarregando catálogo..."
        // Reset before fetching, so no stale error shows while loading.
        errorMessage.value = null

        try {
            try {
                val categories = XtreamChannelsApi.fetchChannelCategories(
                    serverUrl = serverUrl,
                    username = username,
                    password = password
                )

                // Rebuilding the map only after the categories arrive means the old map survives a
                // failed category fetch.
                categoriesMap.clear()
                categories.forEach { category ->
                    categoriesMap[category.id] = category.name
                }

                val result = XtreamChannelsApi.fetchChannels(
                    serverUrl = serverUrl,
                    username = username,
                    password = password
                )

                // With 50 channels and a CHANNEL_PAGE above 50, visibleCount becomes 50; with no
                // channels it becomes the smaller of CHANNEL_PAGE and 1.
                allChannels.value = result
                // Show at most the first 120 channels, but always at least one slot
                visibleCount.value = CHANNEL_PAGE.coerceAtMost(result.size.coerceAtLeast(1))

                ChannelScreenMemory.allChannels = result
                // Cleared before putAll so categories removed on the server do not linger in the
                // cache.
                ChannelScreenMemory.categoriesMap.clear()
                ChannelScreenMemory.categoriesMap.putAll(categoriesMap)
                smartFavoriteUsage.value = ChannelSmartFavoritesStore.loadUsage(context, currentProfileId)
            } catch (error: Exception) {
                // Any exception skips the cache copy and the usage reload; a failed channel fetch
                // still leaves the new categories in categoriesMap.
                errorMessage.value = "Erro ao carregar canais: ${error.message}"
            }
        } finally {
            // Runs on every exit path, so isLoading does not stay true after the call.
            isLoading.value = false
        }
    }
}
