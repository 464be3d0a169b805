/*
 * Composes PlayerScreen for one Panel URL and drives its Media3 player through
 * PlayerCommandCenter. It then checks what leaving the player records: movie progress in
 * ContinueWatchingStore, live watch time in ChannelSmartFavoritesStore, or a switch to the episode
 * named in SeriesNextManager. play pauses right after composing and waits until the player reports
 * a duration, so seeks land in known media.
 */
package com.solmedor.v4

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** PlayerScreen playing the panel stand-in's generated media (60 s movies, 30 s episodes). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class PlayerScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context get() = compose.activity
    /**
     * onBack sets this to false, which removes PlayerScreen from composition, just as leaving the
     * player would.
     */
    private var showing by mutableStateOf(true)

    @Before fun reset() = Panel.resetMemory()

    private fun play(title: String, url: String, live: Boolean = false): Player {
        compose.setContent { if (showing) PlayerScreen("p1", title, url, isLiveChannel = live, onBack = { showing = false }) }
        compose.waitForIdle()
        // Pausing keeps the position fixed, so later seeks give exact positions.
        PlayerCommandCenter.send(PlayerRemoteCommandType.PAUSE)
        // The PlayerView sits inside the Compose hierarchy, so it is found by walking the decor
        // view's children.
        val player = findPlayerView(context.window.decorView)!!.player!!
        pumpUntil { player.duration > 0 }
        return player
    }

    /**
     * Depth-first search that returns the first PlayerView found, or null when none exists.
     */
    private fun findPlayerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPlayerView(view.getChildAt(it)) }
        else -> null
    }

    @Test fun remoteCommandsDriveThePlayerAndLeavingAMovieSavesProgress() {
        val url = "${Panel.url}/movie/demo/demo/101.mp4"
        val player = play("Missão Perigosa", url)
        assertFalse(player.playWhenReady)
        PlayerCommandCenter.send(PlayerRemoteCommandType.PLAY)
        assertTrue(player.playWhenReady)
        PlayerCommandCenter.send(PlayerRemoteCommandType.PAUSE)
        PlayerCommandCenter.send(PlayerRemoteCommandType.SEEK_FORWARD, 40)
        PlayerCommandCenter.send(PlayerRemoteCommandType.SEEK_BACKWARD, 10)
        // Forward 40 s, then back 10 s from 0, gives 30 s; the range allows ±1 s.
        pumpUntil { player.currentPosition in 29_000L..31_000L }
        compose.waitForText("Voltando 10s")

        compose.runOnIdle { context.onBackPressedDispatcher.onBackPressed() }
        compose.settle()
        // Leaving the movie stores exactly one entry, with the URL, the 60 s duration and the
        // paused position.
        val saved = ContinueWatchingStore.load(context, "p1").single()
        assertEquals(url, saved.streamUrl)
        assertEquals(60_000L, saved.durationMs)
        assertTrue(saved.positionMs in 29_000L..31_000L)
    }

    // Instrumenting the app's package puts its System.currentTimeMillis on Robolectric's clock.
    @Config(instrumentedPackages = ["com.solmedor.v4"])
    @Test fun leavingALiveChannelAfterTwoMinutesAddsWatchTime() {
        play("Jornal 24h HD", "${Panel.url}/live/demo/demo/501.ts", live = true)
        // Three minutes on the looper. With the package instrumented, the screen's wall-clock time
        // follows it, giving at least 180,000 ms of watch time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        showing = false
        compose.settle()
        val usage = ChannelSmartFavoritesStore.loadUsage(context, "p1").values.single()
        // Usage is stored under a normalized name: lower case with the "HD" tag dropped.
        assertEquals("jornal 24h", usage.normalizedName)
        assertTrue(usage.totalWatchTimeMs >= 180_000L)
        // A live channel adds no continue-watching entry.
        assertTrue(ContinueWatchingStore.load(context, "p1").isEmpty())
    }

    @Test fun nextEpisodeOverlayOpensTheNextEpisode() {
        val first = "${Panel.url}/series/demo/demo/3001.mp4"
        val next = "${Panel.url}/series/demo/demo/3002.mp4"
        SeriesNextManager.currentEpisodeUrl = first
        SeriesNextManager.nextEpisodeUrl = next
        SeriesNextManager.nextEpisodeTitle = "Poeira na Estrada"
        val player = play("A Partida", first)
        // 20 s into the 30 s episode. The extra 1.5 s of compose time lets the next-episode
        // countdown overlay appear.
        PlayerCommandCenter.send(PlayerRemoteCommandType.SEEK_FORWARD, 20)
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForText("Próximo episódio em", substring = true)
        compose.onNodeWithText("Abrir agora").performClick()
        compose.waitForText("Poeira na Estrada")
        val nextPlayer = findPlayerView(context.window.decorView)!!.player!!
        // Opening the next episode creates a new player instance rather than reusing the old one.
        assertTrue(nextPlayer !== player)
        assertEquals(next, nextPlayer.currentMediaItem?.localConfiguration?.uri.toString())
        // The first episode's progress is saved under its own title and URL.
        val saved = ContinueWatchingStore.load(context, "p1").single()
        assertEquals(first to "A Partida", saved.streamUrl to saved.title)
        assertTrue(saved.positionMs in 19_000L..21_000L)
    }
}
