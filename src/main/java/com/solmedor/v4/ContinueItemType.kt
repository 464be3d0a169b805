/*
 * Separates continue-watching entries for standalone movies from series episodes.
 */
package com.solmedor.v4

enum class ContinueItemType {
    MOVIE,
    SERIES_EPISODE
}
