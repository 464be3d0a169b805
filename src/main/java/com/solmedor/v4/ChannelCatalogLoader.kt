/*
 * Reloads the channel catalog into Compose state and a shared screen cache. Categories are fetched
 * and stored first, then channels replace allChannels, then both are copied into
 * ChannelScreenMemory and smart-favorite usage is reloaded. isLoading brackets the run and
 * errorMessage carries any failure.
 */
package com.solmedor.v4

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class ChannelCatalogLoader(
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
        // Cleared up front so the text from an earlier failure disappears as soon as a retry
        // starts.
        errorMessage.value = null

        try {
            try {
                val categories = XtreamChannelsApi.fetchChannelCategories(
                    serverUrl = serverUrl,
                    username = username,
                    password = password
                )

                // Reached only after the category fetch succeeded, so a failed fetch keeps the old
                // map; a duplicate id keeps its last name.
                categoriesMap.clear()
                categories.forEach { category ->
                    categoriesMap[category.id] = category.name
                }

                val result = XtreamChannelsApi.fetchChannels(
                    serverUrl = serverUrl,
                    username = username,
                    password = password
                )

                // With an empty result, size 0 is raised to 1, so visibleCount becomes the smaller
                // of CHANNEL_PAGE and 1.
                allChannels.value = result
                // Show at most the first 120 channels, but always at least one slot
                visibleCount.value = CHANNEL_PAGE.coerceAtMost(result.size.coerceAtLeast(1))

                ChannelScreenMemory.allChannels = result
                ChannelScreenMemory.categoriesMap.clear()
                ChannelScreenMemory.categoriesMap.putAll(categoriesMap)
                smartFavoriteUsage.value = ChannelSmartFavoritesStore.loadUsage(context, currentProfileId)
            } catch (error: Exception) {
                // A channel fetch failure lands here after categoriesMap was already rebuilt, so
                // the new categories sit beside the old channels.
                errorMessage.value = "Erro ao carregar canais: ${error.message}"
            }
        } finally {
            // In finally, so the busy flag drops on success, on a caught error or on cancellation.
            isLoading.value = false
        }
    }
}
