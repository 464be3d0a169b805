/*
 * Maps a free-form spoken string to one VoiceAction. parse normalizes the text once, then tries
 * the sub-parsers in a fixed order: exact navigation phrases, player commands and seeks, season or
 * episode numbers, search prefixes, then category prefixes. It returns the first non-null result,
 * or None when the text is blank or nothing matches. Earlier stages take priority, so an utterance
 * that fits both an exact alias and a prefix rule goes to the alias. All matching runs on
 * normalized text, so aliases and patterns can only match if they are written lowercase,
 * unaccented and without punctuation.
 */
package com.solmedor.v4.voice

import java.text.Normalizer
import java.util.Locale
import kotlin.math.max

object VoiceCommandParser {

    fun parse(rawText: String?): VoiceAction {
        val text = normalize(rawText)

        // Null, empty or punctuation-only input normalizes to an empty string and stops here.
        if (text.isBlank()) return VoiceAction.None

        parseNavigation(text)?.let { return it }

        parsePlayer(text)?.let { return it }

        parseSeasonEpisode(text)?.let { return it }

        parseSearch(text)?.let { return it }

        parseCategory(text)?.let { return it }

        return VoiceAction.None
    }

    private fun parseNavigation(text: String): VoiceAction? {
        // Each test is whole-text membership, not a prefix test, and the first list containing the
        // text wins. The longer screen phrases are checked before the short aliases.
        return when {
            text in VoiceAliases.openMovieScreenPhrases -> VoiceAction.OpenMovies
            text in VoiceAliases.openSeriesScreenPhrases -> VoiceAction.OpenSeries
            text in VoiceAliases.openChannelsScreenPhrases -> VoiceAction.OpenChannels
            text in VoiceAliases.openCategoriesPhrases -> VoiceAction.OpenCategories
            text in VoiceAliases.openProfilesPhrases -> VoiceAction.OpenProfiles
            text in VoiceAliases.openFavoritesPhrases -> VoiceAction.OpenFavorites
            text in VoiceAliases.continuePhrases -> VoiceAction.ContinueWatching

            text in VoiceAliases.homeAliases -> VoiceAction.GoHome
            text in VoiceAliases.backAliases -> VoiceAction.GoBack

            text in VoiceAliases.channelsAliases -> VoiceAction.OpenChannels
            text in VoiceAliases.moviesAliases -> VoiceAction.OpenMovies
            text in VoiceAliases.seriesAliases -> VoiceAction.OpenSeries
            text in VoiceAliases.categoriesAliases -> VoiceAction.OpenCategories
            text in VoiceAliases.profilesAliases -> VoiceAction.OpenProfiles
            text in VoiceAliases.favoritesAliases -> VoiceAction.OpenFavorites

            else -> null
        }
    }

    private fun parsePlayer(text: String): VoiceAction? {
        return when {
            text in VoiceAliases.playAliases -> VoiceAction.Play
            text in VoiceAliases.pauseAliases -> VoiceAction.Pause
            parseSeekForward(text) != null -> parseSeekForward(text)
            parseSeekBackward(text) != null -> parseSeekBackward(text)
            else -> null
        }
    }

    /**
     * Every pattern is anchored to the whole text, so "avancar 10 segundos" matches but "avancar
     * 10 segundos agora" does not.
     */
    private fun parseSeekForward(text: String): VoiceAction.SeekForward? {
        val patterns = listOf(
            Regex("^avancar\\s+(\\d+)\\s+segundo(s)?$"),
            Regex("^avancar\\s+(\\d+)\\s+minuto(s)?$"),
            Regex("^adiantar\\s+(\\d+)\\s+segundo(s)?$"),
            Regex("^adiantar\\s+(\\d+)\\s+minuto(s)?$"),
            Regex("^pular\\s+(\\d+)\\s+segundo(s)?$"),
            Regex("^pular\\s+(\\d+)\\s+minuto(s)?$")
        )

        for (pattern in patterns) {
            val match = pattern.find(text) ?: continue
            // Digits too long for an Int give null here, and the method returns at once without
            // trying the remaining patterns.
            val value = match.groupValues[1].toIntOrNull() ?: return null
            // The unit comes from the whole text. "pular 2 minutos" yields 120 seconds, and "pular
            // 0 segundos" is raised to 1 by max.
            val multiplier = if (text.contains("minuto")) 60 else 1
            return VoiceAction.SeekForward(max(1, value * multiplier))
        }

        return null
    }

    private fun parseSeekBackward(text: String): VoiceAction.SeekBackward? {
        val patterns = listOf(
            Regex("^voltar\\s+(\\d+)\\s+segundo(s)?$"),
            Regex("^voltar\\s+(\\d+)\\s+minuto(s)?$"),
            Regex("^retroceder\\s+(\\d+)\\s+segundo(s)?$"),
            Regex("^retroceder\\s+(\\d+)\\s+minuto(s)?$"),
            Regex("^recuar\\s+(\\d+)\\s+segundo(s)?$"),
            Regex("^recuar\\s+(\\d+)\\s+minuto(s)?$")
        )

        for (pattern in patterns) {
            val match = pattern.find(text) ?: continue
            // Same overflow, unit and minimum-of-one rules as parseSeekForward, for example
            // "voltar 3 minutos" gives SeekBackward(180).
            val value = match.groupValues[1].toIntOrNull() ?: return null
            val multiplier = if (text.contains("minuto")) 60 else 1
            return VoiceAction.SeekBackward(max(1, value * multiplier))
        }

        return null
    }

    private fun parseSeasonEpisode(text: String): VoiceAction? {
        // "temporada 3" becomes OpenSeason(3). An oversized number returns null, so parse falls
        // through to the search and category stages.
        val seasonMatch = Regex("^temporada\\s+(\\d+)$").find(text)
        if (seasonMatch != null) {
            return seasonMatch.groupValues[1].toIntOrNull()
                ?.let { VoiceAction.OpenSeason(it) }
        }

        // Normalization turns a spoken "episódio" into "episodio", which this pattern expects.
        val episodeMatch = Regex("^episodio\\s+(\\d+)$").find(text)
        if (episodeMatch != null) {
            return episodeMatch.groupValues[1].toIntOrNull()
                ?.let { VoiceAction.OpenEpisode(it) }
        }

        return null
    }

    private fun parseSearch(text: String): VoiceAction? {
        // Typed prefixes (movie, series, channel) are tried before the generic search prefixes. If
        // a generic prefix would also match, the typed search wins.
        VoiceAliases.searchMoviePrefixes.forEach { prefix ->
            if (text.startsWith(prefix)) {
                // A prefix that leaves only whitespace does not end the search; the loop moves on
                // to the next prefix.
                val query = text.removePrefix(prefix).trim()
                if (query.isNotBlank()) return VoiceAction.SearchMovie(query)
            }
        }

        VoiceAliases.searchSeriesPrefixes.forEach { prefix ->
            if (text.startsWith(prefix)) {
                val query = text.removePrefix(prefix).trim()
                if (query.isNotBlank()) return VoiceAction.SearchSeries(query)
            }
        }

        VoiceAliases.searchChannelPrefixes.forEach { prefix ->
            if (text.startsWith(prefix)) {
                val query = text.removePrefix(prefix).trim()
                if (query.isNotBlank()) return VoiceAction.SearchChannel(query)
            }
        }

        VoiceAliases.searchPrefixes.forEach { prefix ->
            if (text.startsWith(prefix)) {
                val query = text.removePrefix(prefix).trim()
                if (query.isNotBlank()) return VoiceAction.Search(query)
            }
        }

        return null
    }

    private fun parseCategory(text: String): VoiceAction? {
        // Every prefix ends in a space, so "categoria" alone or "categorias" never matches.
        // "genero acao" gives OpenCategoryByName("acao").
        val prefixes = listOf(
            "abrir categoria ",
            "abre categoria ",
            "categoria ",
            "abrir genero ",
            "abre genero ",
            "genero "
        )

        prefixes.forEach { prefix ->
            if (text.startsWith(prefix)) {
                val name = text.removePrefix(prefix).trim()
                if (name.isNotBlank()) return VoiceAction.OpenCategoryByName(name)
            }
        }

        return null
    }

    // Lowercases, strips accents and punctuation, and collapses whitespace.
    private fun normalize(value: String?): String {
        // NFD splits letters such as "ó" or "ç" into a base letter plus a combining mark, and only
        // the mark is then removed. Other characters become spaces rather than vanishing, so
        // "Episódio 2!" becomes "episodio 2" and "play/pause" becomes "play pause".
        return (value ?: "")
            .trim()
            .lowercase(Locale.getDefault())
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace(Regex("[^a-z0-9\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
