/*
 * Composes MovieScreen, SeriesScreen and ChannelScreen in a bare ComponentActivity against Panel.
 * Each test drives them with clicks, D-pad centre and back presses, then checks what reaches the
 * callbacks and the shared playback-return and next-episode objects. Panel.resetMemory runs before
 * every test. Tests that start with the password "errada" see the HTTP 401 error first, then
 * switch the state to Panel.PASS and click retry.
 */
package com.solmedor.v4

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Movies, series and channels composed directly against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class CatalogScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context get() = compose.activity
    /**
     * Records every onOpenPlayer and onBack call in order: "title|url|start|resume", a channel
     * URL, or "voltar". Assertions read the last entry.
     */
    private val opened = mutableListOf<String>()

    @Before fun reset() = Panel.resetMemory()

    /**
     * Waits for the text first because the screens load asynchronously; clicking before the node
     * exists would fail the lookup.
     */
    private fun click(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Sends a full down/up pair to the decor view, so the key goes to whatever element holds
     * focus, as a remote's centre button would.
     */
    private fun pressCenter() {
        compose.runOnIdle {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { context.window.decorView.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_DPAD_CENTER)) }
        }
        compose.settle()
    }

    private fun back() {
        // Goes through the activity's OnBackPressedDispatcher, the same route a hardware back
        // press takes.
        compose.runOnIdle { context.onBackPressedDispatcher.onBackPressed() }
        compose.settle()
    }

    @Test fun moviesShowErrorRetryThenCategoriesListAndPlayer() {
        // Held in Compose state so that assigning Panel.PASS later recomposes MovieScreen with the
        // new credential before the retry click.
        var password by mutableStateOf("errada")
        compose.setContent {
            MovieScreen(Panel.url, Panel.USER, password, onBack = { opened += "voltar" },
                onOpenPlayer = { title, url, start, resume -> opened += "$title|$url|$start|$resume" }, pendingSearchQuery = null)
        }
        compose.waitForText("Erro ao carregar filmes: HTTP 401", substring = true)
        password = Panel.PASS
        click("Tentar novamente")
        // The focus enters the list once it shows, so the D-pad opens the first category.
        compose.waitForText("Ação")
        pressCenter()
        click("Operação Tempestade")
        // Movie 103 opens with its container extension in the URL, start position 0 and resume
        // false.
        assertEquals("Operação Tempestade|${Panel.url}/movie/demo/demo/103.mkv|0|false", opened.last())
        // The return stage remembers the movie list of category "1", so coming back from the
        // player reopens that list.
        assertEquals(MoviesStage.MoviesList("1"), MoviePlaybackReturnState.stage)
        // The first back leaves the movie list for the categories, where "Comédia" shows. The
        // second back reaches onBack.
        back()
        compose.waitForText("Comédia")
        back()
        assertEquals("voltar", opened.last())
    }

    @Test fun movieSearchMatchesIgnoringCaseAndAccents() {
        // "MISSAO" matches "Missão Perigosa", so matching ignores case and accents. Non-matching
        // titles are not shown.
        compose.setContent { MovieScreen(Panel.url, Panel.USER, Panel.PASS, {}, { _, _, _, _ -> }, pendingSearchQuery = "MISSAO") }
        compose.waitForText("Missão Perigosa")
        compose.onNodeWithText("O Último Café").assertDoesNotExist()
    }

    @Test fun seriesCategoriesGridDetailEpisodeAndNextEpisode() {
        compose.setContent {
            SeriesScreen(Panel.url, Panel.USER, Panel.PASS, onBack = { opened += "voltar" },
                onOpenPlayer = { title, url, start, resume -> opened += "$title|$url|$start|$resume" }, pendingSearchQuery = null)
        }
        click("Séries Brasileiras")
        click("Caminhos do Sertão")
        click("Temporada 2")
        compose.waitForText("Chuva no Sertão")
        click("Temporada 1")
        click("O Poço Seco")
        assertEquals("O Poço Seco|${Panel.url}/series/demo/demo/3003.mp4|0|false", opened.last())
        // Opening the last listed episode of season 1 also fills SeriesNextManager. The next
        // episode is 3011 "Chuva no Sertão", which appeared under Temporada 2, so "next" crosses
        // into the following season.
        assertEquals("${Panel.url}/series/demo/demo/3003.mp4", SeriesNextManager.currentEpisodeUrl)
        assertEquals("${Panel.url}/series/demo/demo/3011.mp4", SeriesNextManager.nextEpisodeUrl)
        assertEquals("Chuva no Sertão", SeriesNextManager.nextEpisodeTitle)
        back()
        compose.waitForText("Cidade Invisível do Asfalto")
        back()
        compose.waitForText("Animação")
        back()
        assertEquals("voltar", opened.last())
    }

    @Test fun seriesSearchListsMatches() {
        compose.setContent { SeriesScreen(Panel.url, Panel.USER, Panel.PASS, {}, { _, _, _, _ -> }, pendingSearchQuery = "sertao") }
        compose.waitForText("Caminhos do Sertão")
        compose.onNodeWithText("Turma da Floresta").assertDoesNotExist()
    }

    @Test fun channelsReloadCategoriesPlayerFavoritesAndSmartFavorites() {
        // Registers 150 s of watch time for a differently written variant, "ESPORTE TOTAL FHD",
        // under profile p1. This gives Favoritos Inteligentes something to list later.
        ChannelSmartFavoritesStore.registerWatchTime(context, "p1", "ESPORTE TOTAL FHD", 150_000L)
        var password by mutableStateOf("errada")
        var channel: V4ChannelItem? = null
        compose.setContent {
            ChannelScreen("p1", Panel.url, Panel.USER, password, onBack = { opened += "voltar" },
                onOpenPlayer = { item, url -> channel = item; opened += url }, initialSearchQuery = null)
        }
        compose.waitForText("Erro ao carregar canais: HTTP 401", substring = true)
        password = Panel.PASS
        click("Tentar novamente")
        click("Notícias")
        compose.waitForText("Jornal 24h HD")
        // The first "☆ Favoritar" button belongs to the first channel of Notícias, Jornal 24h HD
        // with stream 501.
        compose.onAllNodesWithText("☆ Favoritar")[0].performClick()
        compose.waitForText("★ Favorito")
        assertEquals(setOf(501), ChannelFavoritesStore.load(context, "p1"))
        // Favourites are stored per profile: p1 holds 501 and p2 stays empty.
        assertTrue(ChannelFavoritesStore.load(context, "p2").isEmpty())
        click("Jornal 24h HD")
        assertEquals(501, channel?.streamId)
        assertEquals("${Panel.url}/live/demo/demo/501.ts", opened.last())
        // The return stage keeps the channel list of category "10" for when the player closes.
        assertEquals(ChannelsStage.ChannelList("10"), ChannelPlaybackReturnState.stage)

        back()
        click("Favoritos")
        compose.waitForText("1 canais")
        compose.onNodeWithText("Jornal 24h HD").assertExists()
        back()
        click("Favoritos Inteligentes")
        // The smart list shows "Esporte Total HD" for the registered FHD variant but not "Esporte
        // Total [Alt]".
        compose.waitForText("Esporte Total HD")
        compose.onNodeWithText("Esporte Total [Alt]").assertDoesNotExist()
        back()
        back()
        assertEquals("voltar", opened.last())
    }

    @Test fun channelSearchMatchesNormalizedNames() {
        // "JORNAL" matches both the FHD and HD channels but no unrelated names.
        compose.setContent { ChannelScreen("p1", Panel.url, Panel.USER, Panel.PASS, {}, { _, _ -> }, initialSearchQuery = "JORNAL") }
        compose.waitForText("Jornal 24h FHD")
        compose.onNodeWithText("Jornal 24h HD").assertExists()
        compose.onNodeWithText("Esporte Total HD").assertDoesNotExist()
    }
}
