/*
 * Browses live channels in two stages. The first is a category list with favourite and
 * smart-favourite entries; the second is a channel list for one category, a search, the favourites
 * or the most-watched channels. The catalogue comes from ChannelScreenMemory when it is already
 * filled; otherwise ChannelCatalogLoader fills the state holders on first composition, and
 * ChannelCatalogReloader refills them on retry or from the reload row. Opening a channel stores
 * the current stage in ChannelPlaybackReturnState and builds a live stream URL, so the screen
 * composed after playback starts on the same list. Favourites and watch usage are read per profile
 * through their stores.
 */
package com.solmedor.v4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/**
 * Reserved ids placed in ChannelList.categoryId to select the search, favourites and smart lists;
 * the when blocks below test them before treating an id as a panel category.
 */
private const val CHANNEL_SEARCH_ID = "__busca__"
private const val CHANNEL_FAVORITES_ID = "__favoritos__"
private const val CHANNEL_SMART_ID = "__inteligentes__"
/**
 * Rows added per page: both the starting visible count and the step of the show-more row.
 */
internal const val CHANNEL_PAGE = 120

@Composable
fun ChannelScreen(
    selectedProfileId: String,
    serverUrl: String,
    username: String,
    password: String,
    onBack: () -> Unit,
    onOpenPlayer: (channel: V4ChannelItem, streamUrl: String) -> Unit,
    initialSearchQuery: String?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null query becomes empty, which opens the categories instead of the search list.
    val search = initialSearchQuery?.trim().orEmpty()
    // ChannelScreenMemory keeps the catalogue for the session, so coming back from the player
    // shows it again without a request.
    val categoriesMap = remember { mutableStateMapOf<String, String>().apply { putAll(ChannelScreenMemory.categoriesMap) } }
    // Starts true only when nothing is cached, so returning with a filled memory draws the list at
    // once.
    val isLoading = remember { mutableStateOf(ChannelScreenMemory.allChannels.isEmpty()) }
    val loadingMessage = remember { mutableStateOf("Carregando canais...") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val allChannels = remember { mutableStateOf(ChannelScreenMemory.allChannels) }
    val visibleCount = remember { mutableStateOf(CHANNEL_PAGE) }
    // Usage and favourite ids are read for the selected profile once, when this state is first
    // remembered.
    val smartUsage = remember { mutableStateOf(ChannelSmartFavoritesStore.loadUsage(context, selectedProfileId)) }
    var favoriteIds by remember { mutableStateOf(ChannelFavoritesStore.load(context, selectedProfileId)) }
    // A stage left by the player is taken once and cleared, so a later fresh entry does not reopen
    // it; otherwise a pending search opens the search list.
    var stage by remember {
        mutableStateOf(
            ChannelPlaybackReturnState.stage?.also { ChannelPlaybackReturnState.stage = null }
                ?: if (search.isNotBlank()) ChannelsStage.ChannelList(CHANNEL_SEARCH_ID) else ChannelsStage.Categories
        )
    }

    // Loads only on an empty memory; the loader gets every state holder the screen reads, plus the
    // context and profile for the usage data.
    LaunchedEffect(Unit) {
        if (ChannelScreenMemory.allChannels.isEmpty()) {
            ChannelCatalogLoader(
                serverUrl, username, password, categoriesMap, context, selectedProfileId, isLoading,
                loadingMessage, errorMessage, allChannels, visibleCount, smartUsage
            ).invoke(this)
        }
    }
    // Launched in the composition scope, so a reload in flight is cancelled when the screen
    // leaves. The trailing Unit makes the lambda a () -> Unit for onRetry and onClick instead of
    // returning the Job.
    val reload = {
        scope.launch(
            block = ChannelCatalogReloader(
                serverUrl, username, password, categoriesMap, context, selectedProfileId, isLoading,
                loadingMessage, errorMessage, allChannels, visibleCount, smartUsage
            )
        )
        Unit
    }

    // Back leaves any channel list for the categories and exits only from the categories.
    BackHandler {
        if (stage is ChannelsStage.ChannelList) stage = ChannelsStage.Categories else onBack()
    }

    val current = stage
    val channels = allChannels.value
    // Recomputed on every composition from the full catalogue. The smart list keeps the order
    // getTopIds gives and drops ids no longer present; e.g. top ids 5 and 9 with 9 gone yield only
    // channel 5.
    val shown = when {
        current !is ChannelsStage.ChannelList -> emptyList()
        current.categoryId == CHANNEL_SEARCH_ID -> channels.filter { matchesSearch(it.name, search) }
        current.categoryId == CHANNEL_FAVORITES_ID -> channels.filter { it.streamId in favoriteIds }
        current.categoryId == CHANNEL_SMART_ID -> ChannelSmartFavoritesStore.getTopIds(smartUsage.value, channels)
            .mapNotNull { id -> channels.firstOrNull { it.streamId == id } }
        else -> channels.filter { it.categoryId == current.categoryId }
    }
    // A category id missing from categoriesMap falls back to the generic title.
    val title = when {
        current !is ChannelsStage.ChannelList -> "Canais"
        current.categoryId == CHANNEL_SEARCH_ID -> "Busca: $search"
        current.categoryId == CHANNEL_FAVORITES_ID -> "Favoritos"
        current.categoryId == CHANNEL_SMART_ID -> "Favoritos Inteligentes"
        else -> categoriesMap[current.categoryId] ?: "Canais"
    }

    // The key changes when the stage changes or when loading or the error toggles, so focus
    // re-enters the content; e.g. once loading ends and the first row exists.
    CatalogPage(title = title, subtitle = if (current is ChannelsStage.ChannelList) "${shown.size} canais" else "Categorias", focusKey = listOf(current, isLoading.value, errorMessage.value)) {
        // In the categories stage the empty notice appears only when there are no channels at all.
        val empty = when {
            current is ChannelsStage.ChannelList && shown.isEmpty() -> "Nenhum canal encontrado"
            current !is ChannelsStage.ChannelList && channels.isEmpty() -> "Nenhum canal disponível"
            else -> null
        }
        // Loading, error and empty notices replace the whole list.
        if (CatalogStatus(isLoading.value, loadingMessage.value, errorMessage.value, empty, onRetry = reload)) return@CatalogPage
        LazyColumn {
            if (current is ChannelsStage.ChannelList) {
                // Only the first visibleCount matches are composed; e.g. 300 matches show 120,
                // then 240, then all 300 after two presses.
                items(shown.take(visibleCount.value)) { channel ->
                    val favorite = channel.streamId in favoriteIds
                    // Saving the stage before opening the player is what lets the screen come back
                    // to this list. A trailing slash on the server is removed so the live path
                    // does not get a double slash.
                    CatalogRow(
                        title = channel.name,
                        detail = categoriesMap[channel.categoryId].orEmpty(),
                        onClick = {
                            ChannelPlaybackReturnState.stage = current
                            val base = serverUrl.trim().removeSuffix("/")
                            onOpenPlayer(channel, "$base/live/$username/$password/${channel.streamId}.ts")
                        }
                    ) {
                        // The store returns the new id set; assigning it recomposes the star and
                        // the favourites count.
                        CatalogChip(if (favorite) "★ Favorito" else "☆ Favoritar", selected = favorite) {
                            favoriteIds = ChannelFavoritesStore.toggle(context, selectedProfileId, channel.streamId)
                        }
                    }
                }
                // Appears only while matches remain beyond the visible count.
                if (shown.size > visibleCount.value) {
                    item { CatalogRow(title = "Mostrar mais", onClick = { visibleCount.value += CHANNEL_PAGE }) }
                }
            } else {
                item { CatalogRow(title = "Favoritos", detail = "${channels.count { it.streamId in favoriteIds }} canais", onClick = { stage = ChannelsStage.ChannelList(CHANNEL_FAVORITES_ID) }) }
                item { CatalogRow(title = "Favoritos Inteligentes", detail = "Os canais que você mais assiste", onClick = { stage = ChannelsStage.ChannelList(CHANNEL_SMART_ID) }) }
                // Categories are listed by lower-cased name, with channel counts taken over the
                // whole catalogue.
                items(categoriesMap.entries.sortedBy { it.value.lowercase() }) { (id, name) ->
                    CatalogRow(title = name, detail = "${channels.count { it.categoryId == id }} canais", onClick = { stage = ChannelsStage.ChannelList(id) })
                }
                item { CatalogRow(title = "Recarregar canais", onClick = reload) }
            }
        }
    }
}
