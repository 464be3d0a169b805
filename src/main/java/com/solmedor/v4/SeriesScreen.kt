/*
 * Browses series in three stages kept in one state holder: categories, the series of a category or
 * search shown as a poster grid, and one series' seasons and episodes. The state holders are
 * created here and handed to SeriesInitialLoader on entry and to SeriesRetryLoader on retry; these
 * fill the categories, series, visible count and starting stage, and nothing is reused from an
 * earlier visit. Picking a series marks loading and launches SeriesDetailsOpener with a details
 * cache. Picking an episode records it and its successor in SeriesNextManager before the player
 * opens, and back steps one stage up.
 */
package com.solmedor.v4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Id of the pseudo category used for the search list; loadInitialData titles it with the query.
 */
private const val SERIES_SEARCH_ID = "__busca__"
/**
 * Posters per page of the grid, and the step of the show-more row.
 */
private const val SERIES_PAGE = 60

@Composable
fun SeriesScreen(
    serverUrl: String,
    username: String,
    password: String,
    onBack: () -> Unit,
    onOpenPlayer: (title: String, url: String, startPositionMs: Long, allowResume: Boolean) -> Unit,
    pendingSearchQuery: String?
) {
    val scope = rememberCoroutineScope()
    val search = pendingSearchQuery?.trim().orEmpty()
    // State lives in holders rather than delegated vars because the loaders and the details opener
    // write it from outside this function.
    val categoriesMap = remember { mutableStateMapOf<String, String>() }
    val isLoading = remember { mutableStateOf(true) }
    val loadingMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val categories = remember { mutableStateOf<List<V4SeriesCategory>>(emptyList()) }
    val allSeries = remember { mutableStateOf<List<V4Serie>>(emptyList()) }
    val visibleCount = remember { mutableStateOf(SERIES_PAGE) }
    val currentStage = remember { mutableStateOf<SeriesStage>(SeriesStage.Categories) }
    // Details already fetched, by Int key, handed to each SeriesDetailsOpener launch.
    val detailsCache = remember { mutableStateMapOf<Int, V4SeriesDetails>() }
    // Passed to the poster item builder and remembered here, so it survives recompositions of the
    // grid.
    val firstPosterFocus = remember { FocusRequester() }

    // Runs once per entry into composition, so each visit to the screen loads the catalogue again.
    LaunchedEffect(
        Unit,
        block = SeriesInitialLoader(
            search, serverUrl, username, password, categoriesMap, isLoading, loadingMessage,
            errorMessage, categories, allSeries, visibleCount, currentStage
        )
    )

    val stage = currentStage.value
    // The error is cleared first so a failed series open does not stay on screen after stepping
    // back. A detail returns to the list of its selectedCategory, and only the categories stage
    // exits.
    BackHandler {
        errorMessage.value = null
        when (stage) {
            is SeriesStage.Detail -> currentStage.value = SeriesStage.SeriesList(stage.selectedCategory)
            is SeriesStage.SeriesList -> currentStage.value = SeriesStage.Categories
            SeriesStage.Categories -> onBack()
        }
    }

    // Retries with the same inputs as the first load; the trailing Unit makes the lambda return
    // Unit instead of the Job.
    val retry = {
        scope.launch(
            block = SeriesRetryLoader(
                search, serverUrl, username, password, categoriesMap, isLoading, loadingMessage,
                errorMessage, categories, allSeries, visibleCount, currentStage
            )
        )
        Unit
    }

    val title = when (stage) {
        SeriesStage.Categories -> "Séries"
        is SeriesStage.SeriesList -> stage.selectedCategory.name
        is SeriesStage.Detail -> stage.details.title
    }
    // The series plot is the subtitle only in the detail stage.
    CatalogPage(title = title, subtitle = if (stage is SeriesStage.Detail) stage.serie.plot.orEmpty() else "", focusKey = listOf(stage, isLoading.value, errorMessage.value)) {
        val shownSeries = when (stage) {
            is SeriesStage.SeriesList ->
                if (stage.selectedCategory.id == SERIES_SEARCH_ID) allSeries.value.filter { matchesSearch(it.name, search) }
                else allSeries.value.filter { it.categoryId == stage.selectedCategory.id }
            else -> emptyList()
        }
        // A detail with no episodes shows the notice even if seasons exist.
        val empty = when (stage) {
            SeriesStage.Categories -> if (categories.value.isEmpty()) "Nenhuma categoria de séries" else null
            is SeriesStage.SeriesList -> if (shownSeries.isEmpty()) "Nenhuma série encontrada" else null
            is SeriesStage.Detail -> if (stage.details.episodes.isEmpty()) "Nenhum episódio disponível" else null
        }
        if (CatalogStatus(isLoading.value, loadingMessage.value, errorMessage.value, empty, onRetry = retry)) return@CatalogPage
        when (stage) {
            SeriesStage.Categories -> LazyColumn {
                items(categories.value) { category ->
                    val count = allSeries.value.count { it.categoryId == category.id }
                    // The visible count is reset before entering a list, to min(60, max(count,
                    // 1)); e.g. 25 series give 25, 200 give 60, and none gives 1.
                    CatalogRow(title = category.name, detail = "$count séries", onClick = {
                        visibleCount.value = SERIES_PAGE.coerceAtMost(count.coerceAtLeast(1))
                        currentStage.value = SeriesStage.SeriesList(category)
                    })
                }
            }
            is SeriesStage.SeriesList -> {
                // Only visibleCount series become grid items.
                val items = shownSeries.take(visibleCount.value)
                // Loading is switched on before the launch so CatalogStatus replaces the grid at
                // once; the opener gets the current stage, the cache and the holders it updates.
                val onOpenSerie: (V4Serie) -> Unit = { serie ->
                    isLoading.value = true
                    loadingMessage.value = "Abrindo ${serie.name}..."
                    errorMessage.value = null
                    scope.launch(
                        block = SeriesDetailsOpener(
                            detailsCache, serie, serverUrl, username, password, stage, errorMessage, currentStage, isLoading
                        )
                    )
                }
                // Built on each composition from the visible page; the grid calls it by index.
                val poster = SeriesGridPosterItem(
                    items, { id -> categoriesMap[id].orEmpty() }, firstPosterFocus, onOpenSerie
                )
                // Adaptive columns fit as many cells of at least 170 dp as the width allows.
                LazyVerticalGrid(columns = GridCells.Adaptive(170.dp)) {
                    items(
                        count = items.size,
                        contentType = SeriesGridContentType(items)
                    ) { index -> poster.invoke(this, index) }
                    if (shownSeries.size > items.size) {
                        // Spans the whole grid line so the row is not squeezed into one cell.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            CatalogRow(title = "Mostrar mais", onClick = { visibleCount.value += SERIES_PAGE })
                        }
                    }
                }
            }
            is SeriesStage.Detail -> SeriesDetail(stage, currentStage) { episode, seasonEpisodes ->
                openEpisode(serverUrl, username, password, stage, episode, seasonEpisodes, onOpenPlayer)
            }
        }
    }
}

@Composable
private fun SeriesDetail(
    stage: SeriesStage.Detail,
    currentStage: MutableState<SeriesStage>,
    onOpenEpisode: (V4EpisodeItem, List<V4EpisodeItem>) -> Unit
) {
    // Keeps only episodes whose seasonNumber matches the selected season, sorted by
    // EpisodeSeasonComparator with ties broken by episodeNum.
    val seasonEpisodes = stage.details.episodes
        .filter { it.seasonNumber == stage.selectedSeason.seasonNumber }
        .sortedWith(EpisodeSeasonComparator().thenBy { it.episodeNum })
    Column {
        LazyRow {
            // Season chips are sorted by number. A chip replaces the stage with a copy naming its
            // season, which also changes the page focus key.
            items(stage.details.seasons.sortedBy { it.seasonNumber }) { season ->
                CatalogChip(season.name, selected = season.seasonNumber == stage.selectedSeason.seasonNumber) {
                    currentStage.value = stage.copy(selectedSeason = season)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn {
            items(seasonEpisodes) { episode ->
                CatalogRow(title = episode.title, detail = "T${episode.seasonNumber} E${episode.episodeNum}", onClick = {
                    onOpenEpisode(episode, seasonEpisodes)
                })
            }
        }
    }
}

/**
 * Fills SeriesNextManager with this episode and the one after it (the next of the season, else the
 * first of the next season), so the player can offer it, then opens the player.
 */
private fun openEpisode(
    serverUrl: String,
    username: String,
    password: String,
    stage: SeriesStage.Detail,
    episode: V4EpisodeItem,
    seasonEpisodes: List<V4EpisodeItem>,
    onOpenPlayer: (String, String, Long, Boolean) -> Unit
) {
    // The successor is the next entry of the sorted season list. At its end it is the lowest
    // episode of the lowest later season; e.g. after the last episode of season 1 comes season 2
    // episode 1, and after the final season there is none.
    val next = seasonEpisodes.getOrNull(seasonEpisodes.indexOf(episode) + 1)
        ?: stage.details.episodes
            .filter { it.seasonNumber > episode.seasonNumber }
            .minWithOrNull(compareBy<V4EpisodeItem> { it.seasonNumber }.thenBy { it.episodeNum })
    val url = XtreamSeriesApi.buildEpisodeUrl(serverUrl, username, password, episode)
    // Cleared before filling, so with no successor the next-episode fields are not left from an
    // earlier episode.
    SeriesNextManager.clear()
    SeriesNextManager.currentSeriesId = stage.serie.seriesId
    SeriesNextManager.currentSeriesName = stage.serie.name
    SeriesNextManager.currentEpisodeTitle = episode.title
    SeriesNextManager.currentEpisodeUrl = url
    if (next != null) {
        SeriesNextManager.nextEpisodeTitle = next.title
        SeriesNextManager.nextEpisodeUrl = XtreamSeriesApi.buildEpisodeUrl(serverUrl, username, password, next)
        SeriesNextManager.nextEpisodeSeasonNumber = next.seasonNumber
        SeriesNextManager.nextEpisodeNumber = next.episodeNum
    }
    // Episodes always start from 0 with allowResume false.
    onOpenPlayer(episode.title, url, 0L, false)
}

/**
 * First load and retry of the series screen: categories and series from the panel, then the stage
 * (a list of matches when a search is pending, else the categories).
 */
internal suspend fun loadInitialData(
    initialSearch: String,
    server: String,
    user: String,
    pass: String,
    categoriesMap: SnapshotStateMap<String, String>,
    isLoadingState: MutableState<Boolean>,
    loadingMessageState: MutableState<String?>,
    errorMessageState: MutableState<String?>,
    categoriesState: MutableState<List<V4SeriesCategory>>,
    allSeriesState: MutableState<List<V4Serie>>,
    visibleCountState: MutableState<Int>,
    currentStageState: MutableState<SeriesStage>
) {
    // Loading is set and any old error cleared before the requests, so a retry shows the spinner
    // instead of the previous failure.
    isLoadingState.value = true
    loadingMessageState.value = "Carregando séries..."
    errorMessageState.value = null
    try {
        // Both requests must succeed before any state is written; on failure the earlier lists,
        // map and stage stay as they were.
        val categories = XtreamSeriesApi.fetchSeriesCategories(server, user, pass)
        val series = XtreamSeriesApi.fetchSeries(server, user, pass)
        // The map is cleared before refilling, so categories no longer returned lose their names.
        categoriesMap.clear()
        categories.forEach { categoriesMap[it.id] = it.name }
        categoriesState.value = categories
        allSeriesState.value = series
        // min(60, max(size, 1)); e.g. 10 series give 10, and an empty catalogue gives 1.
        visibleCountState.value = SERIES_PAGE.coerceAtMost(series.size.coerceAtLeast(1))
        // A pending search opens a list under the search id titled with the query; otherwise the
        // categories.
        currentStageState.value = if (initialSearch.isNotBlank()) {
            SeriesStage.SeriesList(V4SeriesCategory(SERIES_SEARCH_ID, "Busca: $initialSearch"))
        } else {
            SeriesStage.Categories
        }
    } catch (e: Exception) {
        errorMessageState.value = "Erro ao carregar séries: ${e.message}"
    } finally {
        // Cleared in finally so success and failure both end the spinner.
        isLoadingState.value = false
    }
}

/** Opens one series from the grid. */
internal class SeriesPosterClick(
    private val onOpenSerie: (V4Serie) -> Unit,
    private val serie: V4Serie
) : () -> Unit {
    /**
     * Binds one series to the open callback, so each grid cell gets its own click action.
     */
    override fun invoke() {
        onOpenSerie(serie)
    }
}

/** Poster tile of the series grid; the artwork is a solid panel with the series name. */
@Composable
internal fun SeriesPosterCardV4(name: String, categoryName: String, cover: String?, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .padding(8.dp)
            .width(160.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (focused) Color(0xCC223A5E) else Color(0xAA162235))
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF3F506A), RoundedCornerShape(16.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // No image is loaded; a non-blank cover only picks a lighter fill behind the text.
        Box(
            modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp))
                .background(if (cover.isNullOrBlank()) Color(0xFF24344F) else Color(0xFF2E4A70)),
            contentAlignment = Alignment.Center
        ) {
            Text(profileInitials(name), color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text(name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
        if (categoryName.isNotBlank()) Text(categoryName, color = Color(0xFFB8CAE3), fontSize = 12.sp, maxLines = 1)
    }
}
