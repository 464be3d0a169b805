/*
 * Models the series navigation steps: categories, a category's series list, then one series'
 * detail with a chosen season. Each step carries the selections made before it.
 */
package com.solmedor.v4

sealed class SeriesStage {
    data object Categories : SeriesStage()
    data class SeriesList(
        val selectedCategory: V4SeriesCategory
    ) : SeriesStage()

    data class Detail(
        val selectedCategory: V4SeriesCategory,
        val serie: V4Serie,
        val details: V4SeriesDetails,
        val selectedSeason: V4SeasonItem
    ) : SeriesStage()
}
