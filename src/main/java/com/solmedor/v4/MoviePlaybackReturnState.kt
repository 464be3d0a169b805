/*
 * Process-wide mutable slot for one MoviesStage, null until assigned.
 */
package com.solmedor.v4

internal object MoviePlaybackReturnState {
    var stage: MoviesStage? = null
}
