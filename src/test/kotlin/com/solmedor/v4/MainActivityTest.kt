/*
 * Starts the real MainActivity under Robolectric with the activation endpoint aimed at
 * LicenceServerStub. It checks the activation screens, the HTTP remote on port 8080, UDP discovery
 * on 5001, voice routing and the self-clearing feedback message. launch must set the endpoint
 * property before building the activity, and then pumps until the prefs say BLOQUEADO and port
 * 8080 accepts connections. Compose frames advance only when a test asks, and @After tears down
 * both the activity and the stub.
 */
package com.solmedor.v4

import LicenceServerStub
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.solmedor.v4.voice.AppNavigationState
import com.solmedor.v4.voice.AppScreen
import com.solmedor.v4.voice.VoiceEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** MainActivity as the app starts it, behind the licence stand-in (which always refuses). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-mdpi")
class MainActivityTest {
    /**
     * An empty rule, because the activity is built by Robolectric in launch rather than by the
     * rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Port 0 picks a free port. JUnit creates a new instance per test method, so each test gets
     * its own stub.
     */
    private val licence = LicenceServerStub.start(0)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before fun noAutoFrames() {
        // With autoAdvance off, compose time moves only when a test advances it. Transient screens
        // such as the loading state therefore stay on screen until checked.
        compose.mainClock.autoAdvance = false
    }

    @After fun stop() {
        controller.pause().stop().destroy()
        licence.stop(0)
    }

    private fun launch(endpoint: String = "http://127.0.0.1:${licence.address.port}/index.php", waitForAnswer: Boolean = true) {
        System.setProperty("ztv.activation.endpoint", endpoint)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Skipped when the endpoint never answers; otherwise launch would wait for a status that
        // cannot arrive.
        if (waitForAnswer) pumpUntil { prefs().getString("activation_status", "") == "BLOQUEADO" }
        pumpUntil { runCatching { Socket("127.0.0.1", 8080).close() }.isSuccess }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The activation prefs hold the status and the device id read
     * by the tests.
     */
    private fun prefs() = activity.getSharedPreferences("ztv_v4_activation_prefs", 0)

    private fun get(path: String): Pair<Int, String> {
        val conn = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        val code = conn.responseCode
        // HttpURLConnection throws when inputStream is read on a 4xx or 5xx response, so
        // errorStream is used for codes of 400 and up.
        val body = (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        // Idling the main looper runs whatever the server posted to the activity, so assertions
        // see the resulting message.
        shadowOf(Looper.getMainLooper()).idle()
        return code to body
    }

    private fun remote(text: String) = get("/voice?text=" + URLEncoder.encode(text, "UTF-8"))

    private fun setPrivateState(name: String, value: String) {
        // A property declared with "by mutableStateOf" is backed by a field named name$delegate.
        // Reflection reaches that MutableState to force the activity's screen strings.
        val field = MainActivity::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(activity) as androidx.compose.runtime.MutableState<String>).value = value
    }

    @Test fun startShowsLoadingThenOfflineThenBlockedOnRecheck() {
        // This socket listens but never accepts or answers. The activation request hangs and the
        // loading text stays up until close() makes it fail.
        val silent = ServerSocket(0)
        launch("http://127.0.0.1:${silent.localPort}/index.php", waitForAnswer = false)
        compose.frameUntil("CONSULTANDO SERVIDOR")
        silent.close()
        compose.frameUntil("OFFLINE")

        System.setProperty("ztv.activation.endpoint", "http://127.0.0.1:${licence.address.port}/index.php")
        // Moves the looper 5 s ahead so any delayed recheck posted there runs against the restored
        // endpoint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        pumpUntil { prefs().getString("activation_status", "") == "BLOQUEADO" }
        compose.frameUntil("BLOQUEADO")
        val deviceId = prefs().getString("device_id", "")!!
        compose.onNodeWithText("Aparelho $deviceId sem licença ativa neste servidor.").assertExists()
        // The short code is the device id's last six letters or digits in upper case. For example,
        // "ab-12cd-34ef" filters to "ab12cd34ef" and shows "CD34EF".
        compose.onNodeWithText(deviceId.filter { it.isLetterOrDigit() }.uppercase().takeLast(6)).assertExists()
    }

    @Test fun httpServerRoutesCommandsToTheActivity() {
        launch()
        assertEquals(200, get("/").first)
        assertEquals("Servidor HTTP conectado", activity.voiceFeedbackMessage)
        get("/play")
        assertEquals("Play disponível apenas durante a reprodução", activity.voiceFeedbackMessage)
        get("/remote?cmd=pause")
        assertEquals("Pause disponível apenas durante a reprodução", activity.voiceFeedbackMessage)
        get("/buscar?texto=" + URLEncoder.encode("ação em filmes", "UTF-8"))
        assertEquals("Por favor aguarde...\nBuscando filme: ação", activity.voiceFeedbackMessage)
        assertEquals(200, get("/cima").first)

        val notFound = get("/nada")
        assertEquals(404, notFound.first)
        // The 404 body lists the accepted routes, including /buscar?texto=.
        assertTrue(notFound.second.contains("/buscar?texto="))
        Socket("127.0.0.1", 8080).use { socket ->
            socket.getOutputStream().write("POST /ok HTTP/1.1\r\n\r\n".toByteArray())
            assertTrue(socket.getInputStream().bufferedReader().readLine().startsWith("HTTP/1.1 405"))
        }
        Socket("127.0.0.1", 8080).use { socket ->
            socket.getOutputStream().write("\r\n".toByteArray())
            assertTrue(socket.getInputStream().bufferedReader().readLine().startsWith("HTTP/1.1 400"))
        }
    }

    @Test fun discoveryAnswersOnlyItsRequest() {
        launch()
        DatagramSocket().use { socket ->
            socket.soTimeout = 300
            val reply = ByteArray(512)
            val packet = DatagramPacket(reply, reply.size)
            pumpUntil {
                // The probe is resent on every pump because the responder may not be bound yet.
                // The 300 ms timeout keeps each try short.
                socket.send(DatagramPacket("DISCOVER_ZTV".toByteArray(), 12, InetAddress.getLoopbackAddress(), 5001))
                runCatching { socket.receive(packet) }.isSuccess
            }
            // A valid reply has exactly four '|' fields: "ZTV_HERE" first and the HTTP port 8080
            // last.
            val parts = String(packet.data, 0, packet.length).split("|")
            assertEquals("ZTV_HERE", parts[0])
            assertEquals("8080", parts[3])
            assertEquals(4, parts.size)

            socket.send(DatagramPacket("HELLO".toByteArray(), 5, InetAddress.getLoopbackAddress(), 5001))
            // Any other payload gets no reply at all, so the receive times out.
            assertTrue(runCatching { socket.receive(packet) }.exceptionOrNull() is SocketTimeoutException)

            // A quick stop() and start() while the first worker is still starting: it ends on its
            // closed socket and leaves the new worker answering.
            val port = DatagramSocket(0).use { it.localPort }
            val firstStarting = CountDownLatch(1)
            val release = CountDownLatch(1)
            // The status callback blocks only the first worker, right after it reports "Discovery
            // UDP ativo", until release opens. The count check lets later workers pass.
            val responder = ZtvDiscoveryResponder(discoveryPort = port) { status ->
                if (status.startsWith("Discovery UDP ativo") && firstStarting.count > 0) {
                    firstStarting.countDown()
                    release.await()
                }
            }
            val answers = {
                socket.send(DatagramPacket("DISCOVER_ZTV".toByteArray(), 12, InetAddress.getLoopbackAddress(), port))
                runCatching { socket.receive(packet) }.isSuccess
            }
            responder.start()
            firstStarting.await()
            // The private serverThread field is read while the first worker is held, so its end
            // can be checked later.
            val firstWorker = ZtvDiscoveryResponder::class.java.getDeclaredField("serverThread")
                .apply { isAccessible = true }.get(responder) as Thread
            responder.stop()
            responder.start()
            // The second worker must answer while the first is still blocked.
            pumpUntil(condition = answers)
            release.countDown()
            firstWorker.join(5_000)
            // Once released, the first worker finds its socket closed and exits within 5 s, while
            // the responder stays running.
            assertFalse(firstWorker.isAlive)
            assertTrue(responder.isRunning())
            pumpUntil(condition = answers)
            responder.stop()
        }
    }

    @Test fun remoteCommandsNavigateSearchAndDrivePlayer() {
        launch()
        // remote() goes through /voice?text=, so these phrases take the same path as speech.
        remote("canais")
        assertEquals("Abrindo canais", activity.voiceFeedbackMessage)
        assertEquals(AppScreen.CHANNELS, AppNavigationState.currentScreen)
        remote("voltar para filmes")
        assertEquals("Abrindo filmes", activity.voiceFeedbackMessage)
        remote("buscar ruptura em séries")
        assertEquals("Por favor aguarde...\nBuscando série: ruptura", activity.voiceFeedbackMessage)
        assertEquals(AppScreen.SERIES_CATEGORIES, AppNavigationState.currentScreen)
        // A bare phrase searches inside the current screen's catalogue. Here that screen is
        // series, so "jornal" becomes a series search.
        remote("jornal")
        assertEquals("Por favor aguarde...\nBuscando série: jornal", activity.voiceFeedbackMessage)
        remote("avançar 30 segundos")
        // Seek commands are refused outside the player with this message.
        assertEquals("Comando disponível apenas durante a reprodução", activity.voiceFeedbackMessage)

        val received = mutableListOf<PlayerRemoteCommand>()
        PlayerCommandCenter.setListener { received += it }
        // Forces the activity into the player with "movies" as the return screen, so player
        // commands are accepted and back has a known target.
        setPrivateState("currentScreen", "player")
        setPrivateState("playerReturnScreen", "movies")
        remote("avançar 2 minutos")
        remote("voltar 10 segundos")
        remote("pausar")
        get("/play")
        // Commands reach the listener in order, with durations converted to seconds: "2 minutos"
        // becomes 120.
        assertEquals(
            listOf(
                PlayerRemoteCommand(PlayerRemoteCommandType.SEEK_FORWARD, 120),
                PlayerRemoteCommand(PlayerRemoteCommandType.SEEK_BACKWARD, 10),
                PlayerRemoteCommand(PlayerRemoteCommandType.PAUSE),
                PlayerRemoteCommand(PlayerRemoteCommandType.PLAY)
            ),
            received
        )
        // Clears the listener so later commands and tests do not append to this list.
        PlayerCommandCenter.setListener(null)

        // The back chain: player -> its screen -> home -> profiles.
        remote("volta")
        assertEquals(AppScreen.MOVIE_CATEGORIES, AppNavigationState.currentScreen)
        remote("volta")
        assertEquals(AppScreen.HOME, AppNavigationState.currentScreen)
        remote("volta")
        assertEquals(AppScreen.PROFILES, AppNavigationState.currentScreen)
    }

    @Test fun voiceEngineRunsParsedActionsOnTheActivity() {
        launch()
        // handleCommand returns true when a parsed action ran. Unparsed text returns false and
        // shows "Comando não entendido".
        assertTrue(VoiceEngine.handleCommand("Abrir Séries", activity))
        assertEquals(AppScreen.SERIES_CATEGORIES, AppNavigationState.currentScreen)
        assertEquals("Abrindo séries", activity.voiceFeedbackMessage)
        assertFalse(VoiceEngine.handleCommand("xyzzy", activity))
        assertEquals("Comando não entendido", activity.voiceFeedbackMessage)
        remote("temporada 2")
        assertEquals("Temporada 2", activity.voiceFeedbackMessage)
        remote("continuar assistindo")
        assertEquals("Abrindo continuar", activity.voiceFeedbackMessage)
    }

    @Test fun voiceFeedbackClearsItselfUnlessReplaced() {
        launch()
        // Frames, the looper and real time all move together, whichever clock the delay follows.
        val pass = { ms: Long ->
            repeat((ms / 20).toInt()) {
                compose.mainClock.advanceTimeBy(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }
        activity.showVoiceFeedback("Primeira")
        pass(2_000)
        activity.showVoiceFeedback("Segunda")
        pass(2_000)
        // "Segunda" is still shown 4 s after "Primeira" and 2 s after itself, and is gone by 3 s
        // after itself. The clear time therefore counts from the latest message.
        assertEquals("Segunda", activity.voiceFeedbackMessage)
        pass(1_000)
        assertNull(activity.voiceFeedbackMessage)
    }
}
