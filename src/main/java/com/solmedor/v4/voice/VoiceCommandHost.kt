/*
 * Lists the operations VoiceCommandExecutor calls: navigation, typed searches, player control,
 * season and episode selection, and showVoiceFeedback, which it calls after every action, None
 * included.
 */
package com.solmedor.v4.voice

interface VoiceCommandHost {

    fun goHome()

    fun goBack()

    fun openChannels()

    fun openMovies()

    fun openSeries()

    fun openCategories()

    fun openProfiles()

    fun openFavorites()

    fun continueWatching()

    fun searchGlobal(query: String)

    fun searchMovie(query: String)

    fun searchSeries(query: String)

    fun searchChannel(query: String)

    fun playerPlay()

    fun playerPause()

    fun playerSeekForward(seconds: Int)

    fun playerSeekBackward(seconds: Int)

    fun openCategoryByName(name: String)

    fun openSeason(number: Int)

    fun openEpisode(number: Int)

    fun showVoiceFeedback(message: String)
}
