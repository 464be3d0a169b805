/*
 * Turns one parsed VoiceAction into calls on a VoiceCommandHost. execute reads
 * AppNavigationState.currentScreen only for a log line, then picks the branch for the action,
 * calls the matching host operation, and follows it with a Portuguese message through
 * showVoiceFeedback. Search, category, season and episode actions pass their payload to the host
 * unchanged, while seek actions also run their seconds through formatTime for the message. The
 * Boolean result is false only for VoiceAction.None and true for every other action, whatever the
 * host did.
 */
package com.solmedor.v4.voice

import android.util.Log

private const val VOICE_TAG = "ZTV_V4_VOICE"

object VoiceCommandExecutor {

    fun execute(
        action: VoiceAction,
        host: VoiceCommandHost
    ): Boolean {
        // The screen is only logged here and has no effect on which branch runs.
        val currentScreen = AppNavigationState.currentScreen

        Log.e(VOICE_TAG, "ACTION=$action screen=$currentScreen")

        // This when is an expression with no else branch, so it must be exhaustive: a new
        // VoiceAction case will not compile until it gets a branch here.
        return when (action) {
            // VoiceCommandParser returns None for blank or unrecognised text; the user still gets
            // feedback, but the caller sees false.
            VoiceAction.None -> {
                host.showVoiceFeedback("Comando não entendido")
                false
            }

            VoiceAction.GoHome -> {
                host.goHome()
                host.showVoiceFeedback("Abrindo home")
                true
            }

            VoiceAction.GoBack -> {
                host.goBack()
                host.showVoiceFeedback("Voltando")
                true
            }

            VoiceAction.OpenChannels -> {
                host.openChannels()
                host.showVoiceFeedback("Abrindo canais")
                true
            }

            VoiceAction.OpenMovies -> {
                host.openMovies()
                host.showVoiceFeedback("Abrindo filmes")
                true
            }

            VoiceAction.OpenSeries -> {
                host.openSeries()
                host.showVoiceFeedback("Abrindo séries")
                true
            }

            VoiceAction.OpenCategories -> {
                host.openCategories()
                host.showVoiceFeedback("Abrindo categorias")
                true
            }

            VoiceAction.OpenProfiles -> {
                host.openProfiles()
                host.showVoiceFeedback("Abrindo perfis")
                true
            }

            VoiceAction.OpenFavorites -> {
                host.openFavorites()
                host.showVoiceFeedback("Abrindo favoritos")
                true
            }

            VoiceAction.ContinueWatching -> {
                host.continueWatching()
                host.showVoiceFeedback("Abrindo continuar")
                true
            }

            is VoiceAction.Search -> {
                // When the action comes from VoiceCommandParser, the query is already normalized,
                // so the message echoes lowercase, unaccented text such as "Buscando acao".
                host.searchGlobal(action.query)
                host.showVoiceFeedback("Buscando ${action.query}")
                true
            }

            is VoiceAction.SearchMovie -> {
                host.searchMovie(action.query)
                host.showVoiceFeedback("Buscando filme ${action.query}")
                true
            }

            is VoiceAction.SearchSeries -> {
                host.searchSeries(action.query)
                host.showVoiceFeedback("Buscando série ${action.query}")
                true
            }

            is VoiceAction.SearchChannel -> {
                host.searchChannel(action.query)
                host.showVoiceFeedback("Buscando canal ${action.query}")
                true
            }

            VoiceAction.Play -> {
                host.playerPlay()
                host.showVoiceFeedback("Play")
                true
            }

            VoiceAction.Pause -> {
                host.playerPause()
                host.showVoiceFeedback("Pausado")
                true
            }

            is VoiceAction.SeekForward -> {
                // The host receives the exact number of seconds; formatTime only shapes the
                // spoken-style message.
                host.playerSeekForward(action.seconds)
                host.showVoiceFeedback("Avançando ${formatTime(action.seconds)}")
                true
            }

            is VoiceAction.SeekBackward -> {
                host.playerSeekBackward(action.seconds)
                host.showVoiceFeedback("Voltando ${formatTime(action.seconds)}")
                true
            }

            is VoiceAction.OpenCategoryByName -> {
                host.openCategoryByName(action.name)
                host.showVoiceFeedback("Abrindo categoria ${action.name}")
                true
            }

            is VoiceAction.OpenSeason -> {
                host.openSeason(action.number)
                host.showVoiceFeedback("Temporada ${action.number}")
                true
            }

            is VoiceAction.OpenEpisode -> {
                host.openEpisode(action.number)
                host.showVoiceFeedback("Episódio ${action.number}")
                true
            }
        }
    }

    /**
     * Picks the unit by size: 1 gives "1 segundo", 45 gives "45 segundos", and 60 or more switches
     * to minutes.
     */
    private fun formatTime(seconds: Int): String {
        return if (seconds >= 60) {
            // Integer division drops the remainder, so 90 becomes "1 minuto" and 150 becomes "2
            // minutos".
            val minutes = seconds / 60
            if (minutes == 1) "1 minuto" else "$minutes minutos"
        } else {
            if (seconds == 1) "1 segundo" else "$seconds segundos"
        }
    }
}
