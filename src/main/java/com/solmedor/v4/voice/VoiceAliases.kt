/*
 * Holds the Portuguese command vocabulary as immutable constants. Whole phrases sit in sets for
 * exact lookup, and prefixes that end in a space sit in ordered lists for commands followed by
 * free text. Every entry is lower case, and many appear in both accented and unaccented spellings,
 * so those forms match without accent folding.
 */
package com.solmedor.v4.voice

/**
 * Portuguese-BR aliases for every voice command.
 */
object VoiceAliases {

    // ---- Primary navigation ----
    val homeAliases: Set<String> = setOf(
        "home", "inicio", "início", "tela inicial", "pagina inicial", "página inicial",
    )
    val backAliases: Set<String> = setOf("voltar", "volta", "retroceder", "retornar", "volte")

    // ---- Sections / screens ----
    val channelsAliases: Set<String> = setOf(
        "canal", "canais", "tv", "televisao", "televisão", "ao vivo",
    )
    val moviesAliases: Set<String> = setOf("filme", "filmes", "cinema")
    val seriesAliases: Set<String> = setOf("serie", "série", "series", "séries", "seriado", "seriados")
    val categoriesAliases: Set<String> = setOf("categoria", "categorias")
    val profilesAliases: Set<String> = setOf("perfil", "perfis", "usuario", "usuário", "usuarios", "usuários")
    val favoritesAliases: Set<String> = setOf("favorito", "favoritos")
    /**
     * These sets overlap: 'continuar' is also in playAliases, and 'continuar assistindo' and
     * 'retomar' are also in continuePhrases.
     */
    val continueAliases: Set<String> = setOf(
        "continuar", "continuar assistindo", "retomar", "retomar filme", "continuar vendo",
    )

    // ---- Playback ----
    val playAliases: Set<String> = setOf("play", "tocar", "reproduzir", "continuar", "despausar")
    val pauseAliases: Set<String> = setOf("pausa", "pausar", "pause")

    // ---- Search prefixes ----
    val searchPrefixes: List<String> = listOf(
        "buscar ", "procura ", "procurar ", "pesquisar ", "pesquisa ",
    )
    /**
     * The 'buscar ' entry in searchPrefixes is also the start of 'buscar filme ', so a phrase such
     * as 'buscar filme x' begins with entries from both lists.
     */
    val searchMoviePrefixes: List<String> = listOf(
        "buscar filme ", "procurar filme ", "filme ", "abrir filme ",
    )
    val searchSeriesPrefixes: List<String> = listOf(
        "buscar serie ", "buscar série ", "procurar serie ", "procurar série ",
        "serie ", "série ", "abrir serie ", "abrir série ",
    )
    val searchChannelPrefixes: List<String> = listOf(
        "buscar canal ", "procurar canal ", "canal ", "abrir canal ",
    )

    // ---- Open-screen phrases ----
    val openMovieScreenPhrases: Set<String> = setOf(
        "abrir filmes", "abre filmes", "abrir filme", "abre filme",
        "ir para filmes", "vai para filmes",
    )
    val openSeriesScreenPhrases: Set<String> = setOf(
        "abrir series", "abrir séries", "abre series", "abre séries",
        "ir para séries", "vai para séries",
    )
    /**
     * The entry 'abrir canal' here is the 'abrir canal ' search prefix without its trailing space.
     */
    val openChannelsScreenPhrases: Set<String> = setOf(
        "abrir canais", "abre canais", "abrir canal", "abre canal",
        "ir para canais", "vai para canais",
    )
    /**
     * The bare word 'categorias' is in this set and also in categoriesAliases.
     */
    val openCategoriesPhrases: Set<String> = setOf(
        "abrir categorias", "abre categorias", "categorias", "mostrar categorias",
    )
    val openProfilesPhrases: Set<String> = setOf(
        "abrir perfis", "abre perfis", "abrir perfil", "abre perfil",
        "perfis",
    )
    val openFavoritesPhrases: Set<String> = setOf(
        "abrir favoritos", "abre favoritos", "favoritos", "mostrar favoritos",
    )
    /**
     * This set lists 'retomar video' in both its unaccented and accented spellings.
     */
    val continuePhrases: Set<String> = setOf(
        "continuar assistindo", "retomar", "retomar video", "retomar vídeo",
    )
}
