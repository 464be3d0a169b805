/*
 * Process-wide holder for movie and category lists, both empty until assigned.
 */
package com.solmedor.v4

internal object MovieScreenMemory {
    var allMovies: List<V4MovieItem> = emptyList()
    var categories: List<V4MovieCategory> = emptyList()
}
