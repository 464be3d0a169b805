/*
 * Wraps loadInitialData as a suspend function of a CoroutineScope. It holds the credentials, the
 * initial search text and every piece of screen state the load needs, so the call can be launched
 * later.
 */
package com.solmedor.v4

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class SeriesInitialLoader(val initialSearch: String,
      val server: String,
      val user: String,
      val pass: String,
      val categoriesMap: SnapshotStateMap<String, String>,
      val isLoadingState: MutableState<Boolean>,
      val loadingMessageState: MutableState<String?>,
      val errorMessageState: MutableState<String?>,
      val categoriesState: MutableState<List<V4SeriesCategory>>,
      val allSeriesState: MutableState<List<V4Serie>>,
      val visibleCountState: MutableState<Int>,
      val currentStageState: MutableState<SeriesStage>
) : suspend (CoroutineScope) -> Unit {
   override suspend fun invoke(scope: CoroutineScope) {
      // The scope argument is not passed on. Every change to the loading, error, list, count and
      // stage states comes from loadInitialData, not from this class.
      loadInitialData(
         initialSearch,
         server,
         user,
         pass,
         categoriesMap,
         isLoadingState,
         loadingMessageState,
         errorMessageState,
         categoriesState,
         allSeriesState,
         visibleCountState,
         currentStageState
      )
   }
}
