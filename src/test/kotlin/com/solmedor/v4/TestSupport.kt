package com.solmedor.v4

import IptvPanelStub
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.time.Duration

/** The panel stand-in from stubs/, started once per test JVM. */
object Panel {
    const val USER = "demo"
    const val PASS = "demo"
    private val server by lazy { IptvPanelStub.start(0, USER, PASS, Paths.get("stubs/catalogue.tsv")) }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Forgets what the screens keep between compositions. */
    fun resetMemory() {
        MovieScreenMemory.allMovies = emptyList()
        MovieScreenMemory.categories = emptyList()
        ChannelScreenMemory.allChannels = emptyList()
        ChannelScreenMemory.categoriesMap.clear()
        MoviePlaybackReturnState.stage = null
        ChannelPlaybackReturnState.stage = null
        SeriesNextManager.clear()
    }
}

/** Turns the main looper in small steps, with the clock following, until the condition holds. */
fun pumpUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    var steps = timeoutMs / 15
    while (!condition()) {
        check(steps-- > 0) { "condition not met in $timeoutMs ms" }
        looper.idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Waits (recomposing and turning the looper) until a node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = pumpUntil {
    Snapshot.sendApplyNotifications()
    waitForIdle()
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Draws frames by hand (mainClock.autoAdvance off, for screens with endless animations) until the
 * text shows; state written outside composition is announced first.
 */
fun ComposeTestRule.frameUntil(text: String, substring: Boolean = false) = pumpUntil {
    Snapshot.sendApplyNotifications()
    mainClock.advanceTimeByFrame()
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/** Announces state written outside composition (from the test or a back press), then waits for idle. */
fun ComposeTestRule.settle() {
    Snapshot.sendApplyNotifications()
    waitForIdle()
}
