package com.solmedor.v4

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Item content for the series grid; every entry in items must be a V4Serie or the cast below
 * fails.
 */
class SeriesGridPosterItem(
    val items: List<Any?>,
    val categoryNameProvider: (Any?) -> Any,
    val firstPosterFocusRequester: FocusRequester,
    val onOpenSerie: (V4Serie) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val serie = this.items.get(index) as V4Serie;
        val name = serie.name;
        // The category name comes from the provider keyed by the series' category id and must be a
        // String.
        val categoryName = this.categoryNameProvider.invoke(serie.categoryId) as String;
        val cover = serie.cover;
        var modifier: Modifier = Modifier;
        // The first poster receives the initial focus.
        if (index == 0) {
            modifier = modifier.focusRequester(this.firstPosterFocusRequester);
        }

        // Keyed on the callback and the series, so the click handler is rebuilt only when either
        // changes.
        val onClick: () -> Unit = remember(this.onOpenSerie, serie) {
            SeriesPosterClick(this.onOpenSerie, serie)
        };
        SeriesPosterCardV4(name, categoryName, cover, modifier, onClick);
    }
}
