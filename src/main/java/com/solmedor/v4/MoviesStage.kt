/*
 * Closed set of two stages: Categories, or MoviesList carrying a category id.
 */
package com.solmedor.v4

internal sealed class MoviesStage {
    data object Categories : MoviesStage()

    data class MoviesList(
        val categoryId: String
    ) : MoviesStage()
}
