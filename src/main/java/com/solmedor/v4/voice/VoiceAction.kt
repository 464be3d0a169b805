/*
 * Defines a closed set of voice commands: parameterless commands are data objects, and commands
 * that need a value are data classes carrying a number, a length in seconds, a query or a category
 * name. Because the class is sealed, a `when` over it can cover every case without an else branch.
 */
package com.solmedor.v4.voice

/**
 * Typed actions emitted by the voice command pipeline.
 */
sealed class VoiceAction {
    data object None : VoiceAction()

    // Navigation
    data object GoHome : VoiceAction()
    data object GoBack : VoiceAction()
    /**
     * The number is stored exactly as given, since neither this class nor OpenEpisode checks its
     * range.
     */
    data class OpenSeason(val number: Int) : VoiceAction()
    data class OpenEpisode(val number: Int) : VoiceAction()

    // Sections / screens
    data object OpenChannels : VoiceAction()
    data object OpenMovies : VoiceAction()
    data object OpenSeries : VoiceAction()
    data object OpenCategories : VoiceAction()
    data object OpenProfiles : VoiceAction()
    data object OpenFavorites : VoiceAction()
    data object ContinueWatching : VoiceAction()

    // Playback
    data object Play : VoiceAction()
    data object Pause : VoiceAction()
    /**
     * Neither SeekForward nor SeekBackward checks seconds, so zero or negative values pass through
     * unchanged.
     */
    data class SeekForward(val seconds: Int) : VoiceAction()
    data class SeekBackward(val seconds: Int) : VoiceAction()

    // Search / open
    data class Search(val query: String) : VoiceAction()
    data class SearchMovie(val query: String) : VoiceAction()
    data class SearchSeries(val query: String) : VoiceAction()
    data class SearchChannel(val query: String) : VoiceAction()

    // Category by name
    data class OpenCategoryByName(val name: String) : VoiceAction()
}
