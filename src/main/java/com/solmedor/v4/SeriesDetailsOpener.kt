/*
 * Opens the detail view for one series. It takes the series details from a shared snapshot map
 * keyed by series id, and fetches them from the Xtream API only when the map has no entry. It then
 * picks the lowest-numbered season and switches the current stage to Detail for that season. A
 * failure, or a series with no seasons, sets the error message instead. The finally block always
 * clears the loading flag.
 */
package com.solmedor.v4

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class SeriesDetailsOpener(val detailsCache: SnapshotStateMap<Int, V4SeriesDetails>,
      val serie: V4Serie,
      val server: String,
      val user: String,
      val pass: String,
      val stage: SeriesStage.SeriesList,
      val errorMessageState: MutableState<String?>,
      val currentStageState: MutableState<SeriesStage>,
      val isLoadingState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
   override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Details are fetched once per series and then served from the cache.
            var cached = detailsCache[serie.seriesId]
            if (cached == null) {
                cached = XtreamSeriesApi.fetchSeriesInfo(
                    server,
                    user,
                    pass,
                    serie.seriesId,
                    serie.cover
                )
                // The details are stored only after a successful fetch, because a throwing fetch
                // skips this line, so reopening the same series skips the network.
                detailsCache[serie.seriesId] = cached
            }

            // Sorting makes the first element the lowest season number; for example, seasons 3, 1
            // and 2 open on season 1.
            val seasons = cached.seasons.sortedBy { it.seasonNumber }

            val firstSeason = seasons.firstOrNull()

            if (firstSeason == null) {
                errorMessageState.value = "Essa série veio sem temporadas."
            } else {
                currentStageState.value = SeriesStage.Detail(
                    stage.selectedCategory,
                    serie,
                    cached,
                    firstSeason)
            }
        } catch (e: Exception) {
            errorMessageState.value = "Erro ao abrir série: " + e.message
        } finally {
            // This runs after success, after the empty-season case and after an error alike.
            isLoadingState.value = false
        }

   }

}
