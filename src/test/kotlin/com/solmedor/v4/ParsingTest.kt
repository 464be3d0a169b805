/*
 * Checks three parsers without the app UI. VoiceCommandParser is run against a table of phrases.
 * XtreamSeriesApi.fetchSeriesInfo and buildEpisodeUrl are run against a JDK HttpServer that
 * returns one fixed JSON body. ControleRemotoHttpServidor's decoding of paths and query strings
 * into command strings is checked last.
 */
package com.solmedor.v4

import com.solmedor.v4.voice.VoiceAction
import com.solmedor.v4.voice.VoiceCommandParser
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Parsing rules: voice phrases, the panel's get_series_info, the remote server's query strings. */
@RunWith(RobolectricTestRunner::class)
class ParsingTest {

    @Test fun voiceParserOrderAndPatterns() {
        // mapOf keeps insertion order, and each phrase doubles as the assertion message so a
        // failure names its case.
        val cases = mapOf(
            "  Continuar! " to VoiceAction.Play,
            "retomar" to VoiceAction.ContinueWatching,
            "perfis" to VoiceAction.OpenProfiles,
            "Filme" to VoiceAction.OpenMovies,
            "pular 2 minutos" to VoiceAction.SeekForward(120),
            "voltar 0 segundos" to VoiceAction.SeekBackward(1),
            "voltar 5 horas" to VoiceAction.None,
            "avançar 99999999999 segundos" to VoiceAction.None,
            "Temporada 3" to VoiceAction.OpenSeason(3),
            "episódio 4" to VoiceAction.OpenEpisode(4),
            "buscar filme Matrix" to VoiceAction.SearchMovie("matrix"),
            "série Dark" to VoiceAction.SearchSeries("dark"),
            "buscar canal" to VoiceAction.Search("canal"),
            "categoria ação" to VoiceAction.OpenCategoryByName("acao"),
            "?!" to VoiceAction.None
        )
        cases.forEach { (text, action) -> assertEquals(text, action, VoiceCommandParser.parse(text)) }
    }

    @Test fun seriesInfoSeasonFallbacksEpisodeDedupAndDirectSource() {
        // Blank info.name falls back to the top-level name. Seasons take season_num or season, and
        // blank names become "Temporada NN". A season without a number is dropped, while episode
        // key "3" adds season 3 with the fallback cover. The key "x" and an episode without any id
        // are dropped, duplicate id 11 is kept once, and an empty extension becomes mp4.
        val body = """{"info":{"name":""},"name":"Raiz",
            "seasons":[{"season_num":2,"name":""},{"season":1,"cover":"c1"},{"name":"sem numero"}],
            "episodes":{
              "1":[{"id":"11","episode_num":2,"title":"B","container_extension":""},
                   {"id":"11","episode_num":2,"title":"B","direct_source":"http://cdn/b.mp4"},
                   {"stream_id":10,"episode_num":1,"name":"A","info":{"container_extension":"mkv"}},
                   {"episode_num":3,"title":"sem id"}],
              "3":[{"id":30,"direct_source":"https://cdn/c.m3u8"}],
              "x":[{"id":99}]}}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            // 5 is the series id and "capa" is the cover used for seasons that have none.
            val details = runBlocking { XtreamSeriesApi.fetchSeriesInfo("http://127.0.0.1:${server.address.port}/", "u", "p", 5, "capa") }
            assertEquals("Raiz", details.title)
            assertEquals(
                listOf(V4SeasonItem(1, "Temporada 01", "c1"), V4SeasonItem(2, "Temporada 02", "capa"), V4SeasonItem(3, "Temporada 03", "capa")),
                details.seasons
            )
            // Episodes come sorted by season, then episode number. An episode with no number or
            // title becomes 1 and "Episódio 01".
            assertEquals(listOf("1:1:A:mkv", "1:2:B:mp4", "3:1:Episódio 01:mp4"), details.episodes.map { "${it.seasonNumber}:${it.episodeNum}:${it.title}:${it.containerExtension}" })
            // The stream_id of 10 and the extension found under info give /series/u/p/10.mkv, with
            // the server's trailing slash removed.
            assertEquals("http://srv/series/u/p/10.mkv", XtreamSeriesApi.buildEpisodeUrl("http://srv/", "u", "p", details.episodes[0]))
            // A direct_source is returned as is, ignoring server and credentials.
            assertEquals("https://cdn/c.m3u8", XtreamSeriesApi.buildEpisodeUrl("http://srv", "u", "p", details.episodes[2]))
        } finally {
            server.stop(0)
        }
    }

    @Test fun remoteServerDecodesQueries() {
        // Closing the socket frees a port number for the remote server to bind.
        val port = ServerSocket(0).use { it.localPort }
        val commands = LinkedBlockingQueue<String>()
        val server = ControleRemotoHttpServidor(port, onCommandReceived = { commands += it }, onStatusChanged = {})
        server.start()
        try {
            fun get(path: String): Int {
                // The server starts asynchronously, so each request is retried up to 100 times, 50
                // ms apart, before giving up.
                repeat(100) {
                    val code = runCatching { (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).responseCode }
                    if (code.isSuccess) return code.getOrThrow()
                    Thread.sleep(50)
                }
                error("server did not answer")
            }
            // The path matches without regard to case and becomes upper case. Both %20 and +
            // decode to spaces, and other parameters are ignored.
            assertEquals(200, get("/BUSCAR?x=1&texto=homem%20aranha+2"))
            assertEquals("BUSCAR:homem aranha 2", commands.poll(5, TimeUnit.SECONDS))
            assertEquals(200, get("/voice?text=ol%C3%A1%20mundo"))
            assertEquals("olá mundo", commands.poll(5, TimeUnit.SECONDS))
            assertEquals(200, get("/remote?cmd=ok"))
            assertEquals("OK", commands.poll(5, TimeUnit.SECONDS))
            // A trailing "%" with no hex digits is kept literally instead of failing the request.
            assertEquals(200, get("/voice?text=100%"))
            assertEquals("100%", commands.poll(5, TimeUnit.SECONDS))
            // An empty texto and a parameter with no name both give 404 and send no command.
            assertEquals(404, get("/buscar?texto="))
            assertEquals(404, get("/voice?=x"))
        } finally {
            server.stop()
        }
    }
}
