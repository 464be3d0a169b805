package com.solmedor.v4

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Item content for the series grid.
 */
class SeriesGridPosterItem(
    val items: List<V4Serie>,
    val categoryNameProvider: (String?) -> String,
    val firstPosterFocusRequester: FocusRequester,
    val onOpenSerie: (V4Serie) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside the list throws here before anything is drawn.
        val serie = items[index]
        // The category name comes from the provider keyed by the series' category id.
        val categoryName = categoryNameProvider(serie.categoryId)
        var modifier: Modifier = Modifier
        // The first poster receives the initial focus.
        if (index == 0) {
            // Only index 0 gets the requester, so a focus request on it lands on the first poster.
            modifier = modifier.focusRequester(firstPosterFocusRequester)
        }

        // Keyed on the callback and the series, so the click handler is rebuilt only when either
        // changes.
        val onClick: () -> Unit = remember(onOpenSerie, serie) {
            SeriesPosterClick(onOpenSerie, serie)
        }
        // Every poster other than the first gets a plain Modifier.
        SeriesPosterCardV4(serie.name, categoryName, serie.cover, modifier, onClick)
    }
}
