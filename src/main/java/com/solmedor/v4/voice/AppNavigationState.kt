package com.solmedor.v4.voice

enum class AppScreen {
    HOME,
    CHANNELS,
    MOVIE_CATEGORIES,
    SERIES_CATEGORIES,
    PROFILES,
    PLAYER,
    UNKNOWN
}

/** The screen the app shows now, as MainActivity reports it, for the voice layer. */
object AppNavigationState {
    /**
     * Volatile, so a screen written on one thread is seen by readers on any other.
     */
    @Volatile
    var currentScreen: AppScreen = AppScreen.UNKNOWN
        /**
         * Changed only through updateScreen.
         */
        private set

    @Volatile
    private var currentContentTitle: String = ""

    fun updateScreen(screen: AppScreen) {
        currentScreen = screen
    }

    fun setCurrentContentTitle(title: String) {
        currentContentTitle = title
    }
}
