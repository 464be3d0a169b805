package com.solmedor.v4

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The screens behind the licence gate that need no panel, composed directly. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class ScreensTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context get() = compose.activity

    /**
     * contentId and streamUrl share one URL. The 100 000 ms duration makes 40 000 ms show as
     * "40%".
     */
    private fun movie(title: String, positionMs: Long, updatedAt: Long) = ContinueWatchingItem(
        contentId = "http://panel/movie/$title.mp4", title = title, streamUrl = "http://panel/movie/$title.mp4",
        type = ContinueItemType.MOVIE, positionMs = positionMs, durationMs = 100_000L, lastUpdatedAt = updatedAt
    )

    @OptIn(ExperimentalTestApi::class)
    @Test fun profilesAddDeleteRenameEnterAndInfo() {
        var entered: String? = null
        compose.setContent { ProfilesScreen("ABC123", "BLOQUEADO", "", onProfileSelected = { entered = it }) }

        // Five profiles is the limit. Once it is reached, "+" is no longer shown.
        repeat(5) { compose.onNodeWithText("+").performClick() }
        assertEquals((1..5).map { "Perfil $it" }, ProfileStorage.loadProfiles(context).map { it.name })
        compose.onNodeWithText("+").assertDoesNotExist()

        compose.onNodeWithText("P5").performClick()
        compose.onNodeWithText("EXCLUIR").performClick()
        assertEquals((1..4).map { "Perfil $it" }, ProfileStorage.loadProfiles(context).map { it.name })

        compose.onNodeWithText("P1").performClick()
        compose.onNodeWithText("EDITAR").performClick()
        // Back in the name field hands the focus back to the avatar.
        compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Back) }
        compose.onNodeWithText("P1").assertIsFocused()
        compose.onNode(hasSetTextAction()).performTextReplacement("Kids")
        // Down and up are sent separately, as a remote does. The name is saved before the next
        // line reads it.
        compose.onNode(hasSetTextAction()).performKeyInput { keyDown(Key.DirectionCenter) }
        compose.onNode(hasSetTextAction()).performKeyInput { keyUp(Key.DirectionCenter) }
        // The list keeps its order, so the renamed "Perfil 1" is still first.
        val kids = ProfileStorage.loadProfiles(context).first()
        assertEquals("Kids", kids.name)

        compose.onNodeWithText("ENTRAR").performClick()
        assertEquals(kids.id, entered)
        assertEquals(kids.id, ProfileStorage.getActiveProfileId(context))

        compose.onNodeWithText("INFO").performClick()
        compose.onNodeWithText("ABC123").assertExists()
        compose.onNodeWithText("OK para fechar").performClick()
        compose.onNodeWithText("ABC123").assertDoesNotExist()
    }

    @Test fun homeOpensSectionsShowsContinueOnlyWithItemsAndBacksToProfiles() {
        ContinueWatchingStore.upsert(context, "p1", movie("Missão Perigosa", 30_000L, 1L))
        val calls = mutableListOf<String>()
        var profile by mutableStateOf("p2")
        compose.setContent {
            HomeScreen(
                currentProfileId = profile, continueReloadKey = 0,
                onOpenChannels = { calls += "canais" }, onOpenMovies = { calls += "filmes" }, onOpenSeries = { calls += "series" },
                onExitApp = { calls += "sair" }, onBackToProfiles = { calls += "perfis" }, onOpenContinue = { calls += "continuar" }
            )
        }
        // Items are stored per profile. p2 has none, so "Continuar" is hidden until the profile
        // switches to p1.
        compose.onNodeWithText("Continuar").assertDoesNotExist()
        profile = "p1"
        compose.settle()
        compose.onNodeWithText("Continuar").performClick()
        listOf("Canais", "Filmes", "Séries", "Sair").forEach { compose.onNodeWithText(it).performClick() }
        // Back on the home screen returns to the profiles.
        compose.runOnIdle { context.onBackPressedDispatcher.onBackPressed() }
        assertEquals(listOf("continuar", "canais", "filmes", "series", "sair", "perfis"), calls)
    }

    @Test fun continueListsNewestFirstAndResumesAtSavedPosition() {
        ContinueWatchingStore.upsert(context, "p1", movie("Antigo", 20_000L, 1_000L))
        ContinueWatchingStore.upsert(context, "p1", movie("Recente", 40_000L, 2_000L))
        val opened = mutableListOf<String>()
        var backs = 0
        compose.setContent { ContinueScreen("p1", onBack = { backs++ }, onOpenPlayer = { t, u, p -> opened += "$t|$u|$p" }) }

        val rows = compose.onAllNodesWithText("assistido", substring = true).fetchSemanticsNodes()
        // Rows sort by lastUpdatedAt, newest first: 2 000 before 1 000. 40 000 and 20 000 of 100
        // 000 ms read as 40% and 20%.
        assertEquals(listOf("40% assistido", "20% assistido"), rows.map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].last().text })
        compose.onNodeWithText("Antigo").performClick()
        // The player is opened with the saved position in milliseconds.
        assertEquals(listOf("Antigo|http://panel/movie/Antigo.mp4|20000"), opened)
        compose.runOnIdle { context.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, backs)
    }

    @Test fun activationScreenTitlesEachStatusAndDashesBlankFields() {
        // The status is matched after trimming and ignoring case. With the four text fields blank,
        // each shows "---".
        var state by mutableStateOf(ActivationUiState(status = " bloqueado"))
        compose.setContent { ActivationScreen(state) }
        compose.onNodeWithText("ACESSO BLOQUEADO").assertExists()
        assertEquals(4, compose.onAllNodesWithText("---").fetchSemanticsNodes().size)
        mapOf(
            "ATIVO" to "ACESSO LIBERADO", "teste" to "ACESSO LIBERADO", "EXPIRADO" to "ACESSO EXPIRADO",
            "NAO_ENCONTRADO" to "DISPOSITIVO NÃO ENCONTRADO", "" to "STATUS DO DISPOSITIVO"
        ).forEach { (status, title) ->
            state = ActivationUiState(status = status, mensagem = "m", apelido = "AB12", expiraEm = "2030-01-01", contato = "c")
            compose.settle()
            compose.onNodeWithText(title).assertExists()
        }
        // With the four fields set, one "---" remains, from a field these states leave at its
        // default.
        assertTrue(compose.onAllNodesWithText("---").fetchSemanticsNodes().size == 1)
    }
}
