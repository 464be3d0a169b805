/*
 * Browses movies in two stages: the category list, and the movies of one category or of a search.
 * A movie opens in the player from its start. Categories and streams are fetched from the panel in
 * an effect keyed on reloadKey; a successful load is copied into MovieScreenMemory, and a first
 * entry with a filled memory skips the fetch. The retry control bumps reloadKey, which relaunches
 * the effect. Before the player opens, the stage goes to MoviePlaybackReturnState so the next
 * composition restores the same list.
 */
package com.solmedor.v4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Reserved category id meaning the search list rather than a panel category.
 */
private const val MOVIE_SEARCH_ID = "__busca__"

@Composable
fun MovieScreen(
    serverUrl: String,
    username: String,
    password: String,
    onBack: () -> Unit,
    onOpenPlayer: (title: String, url: String, startPositionMs: Long, allowResume: Boolean) -> Unit,
    pendingSearchQuery: String?
) {
    val search = pendingSearchQuery?.trim().orEmpty()
    // Coming back from the player keeps the catalogue in MovieScreenMemory and the stage in
    // MoviePlaybackReturnState, so nothing is reloaded.
    var categories by remember { mutableStateOf(MovieScreenMemory.categories) }
    var movies by remember { mutableStateOf(MovieScreenMemory.allMovies) }
    // True only when no movies are cached, so a cached return draws the list without a spinner.
    var isLoading by remember { mutableStateOf(MovieScreenMemory.allMovies.isEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    // A stage left by the player is consumed once; otherwise a pending search opens the search
    // list.
    var stage by remember {
        mutableStateOf(
            MoviePlaybackReturnState.stage?.also { MoviePlaybackReturnState.stage = null }
                ?: if (search.isNotBlank()) MoviesStage.MoviesList(MOVIE_SEARCH_ID) else MoviesStage.Categories
        )
    }
    // Zero on entry; each retry adds one, which changes the effect key and refetches.
    var reloadKey by remember { mutableIntStateOf(0) }

    LaunchedEffect(reloadKey) {
        // Only the first run may reuse the cache; any retry, with a key of 1 or more, fetches
        // again.
        if (reloadKey == 0 && MovieScreenMemory.allMovies.isNotEmpty()) return@LaunchedEffect
        isLoading = true
        error = null
        try {
            // Requests run one after the other. The memory is written only after both succeed, so
            // a failure leaves the cached catalogue as it was.
            categories = fetchMovieCategories(serverUrl, username, password)
            movies = fetchMovies(serverUrl, username, password)
            MovieScreenMemory.categories = categories
            MovieScreenMemory.allMovies = movies
        } catch (e: Exception) {
            error = "Erro ao carregar filmes: ${e.message}"
        } finally {
            // Cleared in finally so an error still ends the spinner, letting CatalogStatus show
            // the message with its retry row.
            isLoading = false
        }
    }

    BackHandler {
        if (stage is MoviesStage.MoviesList) stage = MoviesStage.Categories else onBack()
    }

    val current = stage
    // The search list filters all movies. Any other id keeps movies whose categoryId equals it, so
    // movies with a null category appear only in searches.
    val shown = when {
        current !is MoviesStage.MoviesList -> emptyList()
        current.categoryId == MOVIE_SEARCH_ID -> movies.filter { matchesSearch(it.name, search) }
        else -> movies.filter { it.categoryId == current.categoryId }
    }
    val title = when {
        current !is MoviesStage.MoviesList -> "Filmes"
        current.categoryId == MOVIE_SEARCH_ID -> "Busca: $search"
        else -> categories.firstOrNull { it.id == current.categoryId }?.name ?: "Filmes"
    }

    // Focus re-enters the content when the stage, the loading flag or the error changes.
    CatalogPage(title = title, subtitle = if (current is MoviesStage.MoviesList) "${shown.size} filmes" else "Categorias", focusKey = listOf(current, isLoading, error)) {
        val empty = when {
            current is MoviesStage.MoviesList && shown.isEmpty() -> "Nenhum filme encontrado"
            current !is MoviesStage.MoviesList && categories.isEmpty() -> "Nenhuma categoria de filmes"
            else -> null
        }
        if (!CatalogStatus(isLoading, "Carregando filmes...", error, empty, onRetry = { reloadKey += 1 })) {
            LazyColumn {
                if (current is MoviesStage.MoviesList) {
                    // Shows the container extension upper-cased, e.g. mkv as MKV. The URL ends in
                    // the stream id plus that extension, and the player gets start 0 and
                    // allowResume false.
                    items(shown) { movie ->
                        CatalogRow(title = movie.name, detail = movie.containerExtension.uppercase(Locale.ROOT), onClick = {
                            MoviePlaybackReturnState.stage = current
                            val base = serverUrl.trim().removeSuffix("/")
                            onOpenPlayer(movie.name, "$base/movie/$username/$password/${movie.streamId}.${movie.containerExtension}", 0L, false)
                        })
                    }
                } else {
                    // Counts are taken over all movies on each composition.
                    items(categories) { category ->
                        val count = movies.count { it.categoryId == category.id }
                        CatalogRow(title = category.name, detail = "$count filmes", onClick = { stage = MoviesStage.MoviesList(category.id) })
                    }
                }
            }
        }
    }
}

/**
 * Runs on the IO dispatcher; a body that is not a JSON array throws, and the effect turns that
 * into the error message. Entries that are not objects or lack an id or name are dropped, and the
 * rest are sorted by lower-cased name.
 */
private suspend fun fetchMovieCategories(serverUrl: String, username: String, password: String): List<V4MovieCategory> =
    withContext(Dispatchers.IO) {
        val arr = JSONArray(XtreamSeriesApi.httpGet(XtreamChannelsApi.actionUrl(serverUrl, username, password, "get_vod_categories")))
        (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = obj.optString("category_id").trim()
            val name = obj.optString("category_name").trim()
            if (id.isNotBlank() && name.isNotBlank()) V4MovieCategory(id, name) else null
        }.sortedBy { it.name.lowercase(Locale.getDefault()) }
    }

private suspend fun fetchMovies(serverUrl: String, username: String, password: String): List<V4MovieItem> =
    withContext(Dispatchers.IO) {
        val arr = JSONArray(XtreamSeriesApi.httpGet(XtreamChannelsApi.actionUrl(serverUrl, username, password, "get_vod_streams")))
        (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            // optInt gives 0 when stream_id is missing or not a number; such entries are skipped,
            // as are those with blank names.
            val streamId = obj.optInt("stream_id", 0)
            val name = obj.optString("name", "").trim()
            if (streamId == 0 || name.isBlank()) return@mapNotNull null
            V4MovieItem(
                streamId = streamId,
                name = name,
                categoryId = obj.optString("category_id", "").trim().ifBlank { null },
                containerExtension = obj.optString("container_extension", "").trim().ifBlank { "mp4" }
            )
        }.sortedBy { it.name.lowercase(Locale.getDefault()) }
    }
