/*
 * Runs the app's single activity. It gates every content screen behind a license check against an
 * HTTP activation endpoint, routes between screens by a route string held in Compose state, and
 * turns text commands from a local HTTP remote-control server or the voice engine into navigation,
 * searches, key presses and player commands. On create it loads the saved license, starts the
 * remote server and the UDP discovery responder, fires a first activation check and schedules a
 * 5-second recheck loop. setContent then chooses what to show from activationBusy, canOpenApp and
 * currentScreen. Each route change writes currentScreen and mirrors it into AppNavigationState,
 * and server replies and remote commands pass through runOnUiThread before they change state.
 */
package com.solmedor.v4

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.solmedor.v4.voice.AppNavigationState
import com.solmedor.v4.voice.AppScreen
import com.solmedor.v4.voice.VoiceAction
import com.solmedor.v4.voice.VoiceCommandParser
import com.solmedor.v4.voice.VoiceCommandHost
import com.solmedor.v4.voice.VoiceEngine
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements VoiceCommandHost, so executeVoiceCommand can hand this activity to VoiceEngine as the
 * host. handleRemoteCommand calls the same navigation, search and player overrides directly.
 */
class MainActivity : ComponentActivity(), VoiceCommandHost {
    companion object {
        private const val PREFS_NAME = "ztv_v4_activation_prefs"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_ACTIVATION_STATUS = "activation_status"
        private const val PREF_ACTIVATION_MESSAGE = "activation_message"
        private const val PREF_EXPIRES_AT = "expires_at"
        private const val PREF_CONTATO = "contato"
        private const val PREF_ACTIVATION_APELIDO = "activation_apelido"
        private const val AUTO_REFRESH_INTERVAL_MS = 5000L
        // The system property "ztv.activation.endpoint" points the check at another server.
        private val ACTIVATION_ENDPOINT get() = System.getProperty("ztv.activation.endpoint", "http://activation.example/index.php")
    }

    /**
     * Guards performActivationCheck against overlapping requests. It is set when a check starts
     * and cleared only in the main-thread callbacks that end the success and failure paths, so it
     * is read and written on the main thread only.
     */
    private var activationRequestInFlight = false

    /**
     * Route name that the setContent when switches on. While it is "activation", the loading
     * screen stays up even when access is allowed, until a successful check moves it to
     * "profiles".
     */
    private var currentScreen by mutableStateOf("activation")
    private var currentPlayerTitle by mutableStateOf("")
    private var currentPlayerUrl by mutableStateOf("")
    /**
     * The currentPlayer fields are filled together by each onOpenPlayer callback right before the
     * route becomes "player", and PlayerScreen reads them. Live channels always start at 0 with
     * resume off.
     */
    private var currentPlayerStartPosition by mutableStateOf(0L)
    private var currentPlayerAllowResume by mutableStateOf(false)
    private var currentPlayerIsLiveChannel by mutableStateOf(false)
    private var currentPlayerChannelStreamId by mutableStateOf("")
    /**
     * Screen that leaving the player returns to, set by whichever screen opened it. It is read by
     * both goBack and PlayerScreen's onBack.
     */
    private var playerReturnScreen by mutableStateOf("home")
    private var currentProfileId by mutableStateOf("")
    /**
     * Counter passed to HomeScreen. It is incremented on each profile selection and each time the
     * player is left, so HomeScreen receives a new value after each of those events.
     */
    private var continueReloadKey by mutableStateOf(0)
    /**
     * Text shown by VoiceFeedbackOverlay, with null rendered as an empty string. Every change
     * restarts the LaunchedEffect at the end of setContent.
     */
    internal var voiceFeedbackMessage by mutableStateOf<String?>(null)
    /**
     * Pending voice search for the movies screen; the series and channel fields below work the
     * same way. Each query is part of the key around its screen, so a new query recreates that
     * screen with the query, and going back to null resets the screen.
     */
    private var voiceSearchQuery by mutableStateOf<String?>(null)
    private var voiceSeriesSearchQuery by mutableStateOf<String?>(null)
    private var voiceChannelSearchQuery by mutableStateOf<String?>(null)
    private var remoteServerStatus by mutableStateOf("Servidor HTTP iniciando...")
    private var remoteServerAddress by mutableStateOf("")

    private var controleRemotoHttpServidor: ControleRemotoHttpServidor? = null
    private var discoveryStatus by mutableStateOf("Discovery UDP iniciando...")

    private var ztvDiscoveryResponder: ZtvDiscoveryResponder? = null

    /**
     * Catalogue that an explicit "... em filmes/séries/canais" search targets.
     */
    private enum class SearchTarget {
        MOVIES,
        SERIES,
        CHANNELS
    }

    /**
     * Result of parseSearchCommand: the catalogue and the query text with its original case.
     */
    private data class ParsedSearchCommand(
        val target: SearchTarget,
        val query: String
    )

    /**
     * Result of parsePlayerSeekCommand: a direction and a number of seconds that is at least 1.
     */
    private data class ParsedPlayerSeekCommand(
        val forward: Boolean,
        val seconds: Int
    )

    /**
     * Starts true, so the loading screen shows until the first activation check answers. Later
     * silent rechecks leave it false.
     */
    private var activationBusy by mutableStateOf(true)
    private var activationStatus by mutableStateOf("AGUARDANDO")
    private var activationMessage by mutableStateOf("Aguardando consulta ao servidor")
    private var activationExpiresAt by mutableStateOf("")
    private var activationContato by mutableStateOf("")
    private var activationApelido by mutableStateOf("")
    /**
     * Server URL, username and password are kept only in memory. saveActivationPayload never
     * writes them to preferences and loadSavedActivation blanks them, so after a restart
     * canOpenApp stays false until a check returns all three.
     */
    private var activationServerUrl by mutableStateOf("")
    private var activationUsername by mutableStateOf("")
    private var activationPassword by mutableStateOf("")

    private val autoRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling poll on the main looper. It reposts itself every AUTO_REFRESH_INTERVAL_MS
     * until the activity is finishing or destroyed. It queries the server only while access is
     * denied and no request is pending; once canOpenApp is true, the ticks only reschedule.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                // Example: after a failed check the status is OFFLINE, which is not an allowed
                // status, so every 5-second tick runs a silent check without the busy screen.
                if (!activationRequestInFlight && !canOpenApp(activationStatus, activationExpiresAt)) {
                    performActivationCheck(showBusy = false)
                }
                autoRefreshHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * Setup order matters: saved license, then servers, then the first check and the poll, and
     * finally the UI, whose first composition reads the state prepared above.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved status, message, expiry, contact and apelido are loaded first, so the first
        // composition and the first canOpenApp call already see them.
        loadSavedActivation()
        // Keeps the display awake while this window is shown; the flag is cleared again in
        // onDestroy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The HTTP server on port 8080 hands each command and status change to these callbacks.
        // Both go through runOnUiThread because they change Compose state and navigation.
        controleRemotoHttpServidor = ControleRemotoHttpServidor(
            port = 8080,
            onCommandReceived = { cmd ->
                runOnUiThread {
                    handleRemoteCommand(cmd.trim())
                }
            },
            onStatusChanged = { status ->
                runOnUiThread {
                    remoteServerStatus = status
                    controleRemotoHttpServidor?.let { server ->
                        val ip = server.getIpAddress()

                        // The address is rebuilt on each status change. The literal "IP não
                        // encontrado" returned by getIpAddress maps to an empty address instead of
                        // a URL.
                        remoteServerAddress =
                            if (ip == "IP não encontrado") {
                                ""
                            } else {
                                "http://$ip:8080"
                            }
                    }
                }
            }
        )

        // Receives the same HTTP port, 8080, as the server above, so changing one port means
        // changing the other.
        ztvDiscoveryResponder = ZtvDiscoveryResponder(
            discoveryPort = 5001,
            httpPort = 8080,
            onStatusChanged = { status ->
                discoveryStatus = status
            }
        )

        // A start failure is caught and turned into status text, so a busy port or network error
        // does not abort onCreate. The HTTP server and the discovery responder start independently
        // of each other.
        runCatching {
            controleRemotoHttpServidor!!.start()

            val ip = controleRemotoHttpServidor!!.getIpAddress()

            remoteServerAddress =
                if (ip == "IP não encontrado") {
                    ""
                } else {
                    "http://$ip:8080"
                }
        }.onFailure { error ->
            remoteServerStatus =
                "Falha ao iniciar servidor HTTP: ${error.message ?: "erro desconhecido"}"
        }

        runCatching {
            ztvDiscoveryResponder!!.start()
        }.onFailure { error ->
            discoveryStatus =
                "Falha ao iniciar discovery UDP: ${error.message ?: "erro desconhecido"}"
        }

        // The first check shows the busy screen. startAutoRefresh then schedules the first silent
        // tick 5 seconds later.
        performActivationCheck(showBusy = true)
        startAutoRefresh()

        setContent {
            Box(modifier = Modifier.fillMaxSize()) {
                // Branch order matters. Busy wins over everything; next, a denied license shows
                // the blocked screen whatever the route is; only when access is allowed does
                // currentScreen pick the page. canOpenApp reads Compose state, so any change to
                // status, expiry or credentials recomposes this choice.
                when {
                    activationBusy -> {
                        ActivationLoadingScreen(
                            deviceId = getAppDeviceId(),
                            apelido = activationApelido
                        )
                    }
                    !canOpenApp(activationStatus, activationExpiresAt) -> {
                        ActivationBlockedScreen(
                            deviceId = getAppDeviceId(),
                            apelido = activationApelido,
                            status = displayActivationStatus(activationStatus, activationExpiresAt),
                            message = activationMessage.ifBlank { "Acesso não liberado." },
                            serverUrl = activationServerUrl,
                            username = activationUsername,
                            password = activationPassword,
                            expiresAt = activationExpiresAt,
                            contato = activationContato
                        )
                    }
                    // Access is allowed but the route is still "activation", so the loading screen
                    // keeps showing; a successful check replaces this route with "profiles".
                    currentScreen == "activation" -> {
                        ActivationLoadingScreen(
                            deviceId = getAppDeviceId(),
                            apelido = activationApelido
                        )
                    }
                    else -> {
                        when (currentScreen) {
                            "home" -> {
                                // Each branch reports its screen to AppNavigationState on every
                                // recomposition, in addition to the callbacks that report it when
                                // the route changes.
                                AppNavigationState.updateScreen(AppScreen.HOME)
                                HomeScreen(
                                    currentProfileId = currentProfileId,
                                    continueReloadKey = continueReloadKey,
                                    onOpenChannels = {
                                        voiceChannelSearchQuery = null
                                        currentScreen = "channels"
                                        AppNavigationState.updateScreen(AppScreen.CHANNELS)
                                    },
                                    onOpenMovies = {
                                        voiceSearchQuery = null
                                        currentScreen = "movies"
                                        AppNavigationState.updateScreen(AppScreen.MOVIE_CATEGORIES)
                                    },
                                    onOpenSeries = {
                                        voiceSeriesSearchQuery = null
                                        currentScreen = "series"
                                        AppNavigationState.updateScreen(AppScreen.SERIES_CATEGORIES)
                                    },
                                    onExitApp = {
                                        finish()
                                    },
                                    onBackToProfiles = {
                                        currentScreen = "profiles"
                                        AppNavigationState.updateScreen(AppScreen.PROFILES)
                                    },
                                    onOpenContinue = {
                                        currentScreen = "continue"
                                        AppNavigationState.updateScreen(AppScreen.HOME)
                                    }
                                )
                            }
                            "profiles" -> {
                                AppNavigationState.updateScreen(AppScreen.PROFILES)
                                // Selecting a profile stores its id for the home, channels,
                                // continue and player screens, bumps continueReloadKey and clears
                                // any voice feedback before entering home.
                                ProfilesScreen(
                                    deviceCode = activationApelido,
                                    licenseStatus = activationStatus,
                                    expiresAt = activationExpiresAt,
                                    onProfileSelected = { profileId ->
                                        currentProfileId = profileId
                                        continueReloadKey += 1
                                        activationBusy = false
                                        voiceFeedbackMessage = null
                                        currentScreen = "home"
                                        AppNavigationState.updateScreen(AppScreen.HOME)
                                    }
                                )
                            }
                            "movies" -> {
                                AppNavigationState.updateScreen(AppScreen.MOVIE_CATEGORIES)
                                // Keying on the query recreates MovieScreen whenever
                                // voiceSearchQuery changes. A second voice search with different
                                // text therefore starts from fresh state and gets
                                // pendingSearchQuery again.
                                key(currentScreen, voiceSearchQuery) {
                                    MovieScreen(
                                        serverUrl = activationServerUrl,
                                        username = activationUsername,
                                        password = activationPassword,
                                        onBack = {
                                            voiceSearchQuery = null
                                            currentScreen = "home"
                                            AppNavigationState.updateScreen(AppScreen.HOME)
                                        },
                                        onOpenPlayer = { title, url, startPositionMs, allowResume ->
                                            currentPlayerTitle = title
                                            currentPlayerUrl = url
                                            currentPlayerStartPosition = startPositionMs
                                            currentPlayerAllowResume = allowResume
                                            currentPlayerIsLiveChannel = false
                                            currentPlayerChannelStreamId = ""
                                            playerReturnScreen = "movies"
                                            currentScreen = "player"
                                            AppNavigationState.setCurrentContentTitle(title)
                                            AppNavigationState.updateScreen(AppScreen.PLAYER)
                                        },
                                        pendingSearchQuery = voiceSearchQuery
                                    )
                                }
                            }
                            "channels" -> {
                                AppNavigationState.updateScreen(AppScreen.CHANNELS)
                                key(currentScreen, voiceChannelSearchQuery) {
                                    // Opening a channel first registers it with
                                    // ChannelSmartFavoritesStore under the current profile. It
                                    // then fills the player fields for a live stream at position 0
                                    // with resume off, returning to "channels".
                                    ChannelScreen(
                                        selectedProfileId = currentProfileId,
                                        serverUrl = activationServerUrl,
                                        username = activationUsername,
                                        password = activationPassword,
                                        onBack = {
                                            voiceChannelSearchQuery = null
                                            currentScreen = "home"
                                            AppNavigationState.updateScreen(AppScreen.HOME)
                                        },
                                        onOpenPlayer = { channel, streamUrl ->
                                            ChannelSmartFavoritesStore.registerOpen(
                                                context = this@MainActivity,
                                                profileId = currentProfileId,
                                                streamId = channel.streamId,
                                                channelName = channel.name
                                            )
                                            currentPlayerTitle = channel.name
                                            currentPlayerUrl = streamUrl
                                            currentPlayerStartPosition = 0L
                                            currentPlayerAllowResume = false
                                            currentPlayerIsLiveChannel = true
                                            currentPlayerChannelStreamId = channel.streamId.toString()
                                            playerReturnScreen = "channels"
                                            currentScreen = "player"
                                            AppNavigationState.setCurrentContentTitle(channel.name)
                                            AppNavigationState.updateScreen(AppScreen.PLAYER)
                                        },
                                        initialSearchQuery = voiceChannelSearchQuery
                                    )
                                }
                            }
                            "series" -> {
                                AppNavigationState.updateScreen(AppScreen.SERIES_CATEGORIES)
                                key(currentScreen, voiceSeriesSearchQuery) {
                                    SeriesScreen(
                                        serverUrl = activationServerUrl,
                                        username = activationUsername,
                                        password = activationPassword,
                                        onBack = {
                                            voiceSeriesSearchQuery = null
                                            currentScreen = "home"
                                            AppNavigationState.updateScreen(AppScreen.HOME)
                                        },
                                        onOpenPlayer = { title, url, startPositionMs, allowResume ->
                                            currentPlayerTitle = title
                                            currentPlayerUrl = url
                                            currentPlayerStartPosition = startPositionMs
                                            currentPlayerAllowResume = allowResume
                                            currentPlayerIsLiveChannel = false
                                            currentPlayerChannelStreamId = ""
                                            playerReturnScreen = "series"
                                            currentScreen = "player"
                                            AppNavigationState.setCurrentContentTitle(title)
                                            AppNavigationState.updateScreen(AppScreen.PLAYER)
                                        },
                                        pendingSearchQuery = voiceSeriesSearchQuery
                                    )
                                }
                            }
                            "continue" -> {
                                AppNavigationState.updateScreen(AppScreen.HOME)
                                // This screen always opens the player with resume allowed at the
                                // stored position, and it reports itself to AppNavigationState as
                                // HOME.
                                ContinueScreen(
                                    selectedProfileId = currentProfileId,
                                    onBack = {
                                        currentScreen = "home"
                                        AppNavigationState.updateScreen(AppScreen.HOME)
                                    },
                                    onOpenPlayer = { title, url, positionMs ->
                                        currentPlayerTitle = title
                                        currentPlayerUrl = url
                                        currentPlayerStartPosition = positionMs
                                        currentPlayerAllowResume = true
                                        currentPlayerIsLiveChannel = false
                                        currentPlayerChannelStreamId = ""
                                        playerReturnScreen = "continue"
                                        currentScreen = "player"
                                        AppNavigationState.setCurrentContentTitle(title)
                                        AppNavigationState.updateScreen(AppScreen.PLAYER)
                                    }
                                )
                            }
                            "player" -> {
                                AppNavigationState.updateScreen(AppScreen.PLAYER)

                                // Leaving the player bumps continueReloadKey, returns to
                                // playerReturnScreen, and then lets syncAppScreenFromCurrentScreen
                                // report that screen.
                                PlayerScreen(
                                    currentProfileId = currentProfileId,
                                    title = currentPlayerTitle,
                                    url = currentPlayerUrl,
                                    startPositionMs = currentPlayerStartPosition,
                                    allowResume = currentPlayerAllowResume,
                                    isLiveChannel = currentPlayerIsLiveChannel,
                                    onBack = {
                                        continueReloadKey += 1
                                        currentScreen = playerReturnScreen
                                        syncAppScreenFromCurrentScreen()
                                    }
                                )
                            }
                            else -> {
                                BackHandler(false) {
                                    currentScreen = "home"
                                    AppNavigationState.updateScreen(AppScreen.HOME)
                                }
                                PlaceholderScreen("Tela não encontrada")
                            }
                        }
                    }
                }

                // Drawn last inside the Box, so it sits above whichever screen was chosen.
                VoiceFeedbackOverlay(message = voiceFeedbackMessage.orEmpty())

                // Keyed on the message, so setting a new message cancels the previous run and
                // calls clearVoiceFeedback again with this activity.
                LaunchedEffect(voiceFeedbackMessage) {
                    clearVoiceFeedback(this@MainActivity)
                }
            }
        }
    }

    override fun onDestroy() {
        // The poll is removed before teardown so that no tick can start a check afterwards. The
        // servers are then stopped and the keep-screen-on flag is cleared.
        stopAutoRefresh()
        super.onDestroy()
        controleRemotoHttpServidor?.stop()
        ztvDiscoveryResponder?.stop()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun startAutoRefresh() {
        // Removing first leaves at most one pending tick, so calling this twice does not double
        // the polling rate.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        autoRefreshHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL_MS)
    }

    private fun stopAutoRefresh() {
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
    }

    private fun prefs() = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

    /**
     * Returns a device ID that stays fixed once stored. It uses the saved value if non-blank;
     * otherwise "ZTV-" plus ANDROID_ID; otherwise, when ANDROID_ID is blank or unreadable, "ZTV-"
     * plus the current time in milliseconds. It is called from composition and from the IO check,
     * and the first call persists the result.
     */
    private fun getAppDeviceId(): String {
        val saved = prefs().getString(PREF_DEVICE_ID, "")?.trim().orEmpty()
        if (saved.isNotBlank()) return saved
        val androidId = try {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Exception) {
            ""
        }
        // Example: an ANDROID_ID of abc123 yields "ZTV-abc123", which every later call reads back
        // from preferences.
        val generated = if (androidId.isNotBlank()) "ZTV-$androidId" else "ZTV-${System.currentTimeMillis()}"
        prefs().edit().putString(PREF_DEVICE_ID, generated).apply()
        return generated
    }

    private fun loadSavedActivation() {
        val sp = prefs()
        activationStatus = sp.getString(PREF_ACTIVATION_STATUS, "AGUARDANDO").orEmpty()
        activationMessage = sp.getString(PREF_ACTIVATION_MESSAGE, "Aguardando consulta ao servidor").orEmpty()
        activationExpiresAt = sp.getString(PREF_EXPIRES_AT, "").orEmpty()
        activationContato = sp.getString(PREF_CONTATO, "").orEmpty()
        activationApelido = sp.getString(PREF_ACTIVATION_APELIDO, "").orEmpty()
        activationServerUrl = ""
        activationUsername = ""
        activationPassword = ""
    }

    /**
     * Copies a check result into Compose state, trimming every text and turning null into empty; a
     * blank status becomes "AGUARDANDO". Only status, message, expiry, contact and apelido are
     * persisted, asynchronously via apply.
     */
    private fun saveActivationPayload(
        status: String,
        message: String?,
        serverUrl: String?,
        username: String?,
        password: String?,
        expiresAt: String?,
        contato: String?,
        apelido: String?
    ) {
        activationStatus = status.trim().ifBlank { "AGUARDANDO" }
        activationMessage = message?.trim().orEmpty()
        activationServerUrl = serverUrl?.trim().orEmpty()
        activationUsername = username?.trim().orEmpty()
        activationPassword = password?.trim().orEmpty()
        activationExpiresAt = expiresAt?.trim().orEmpty()
        activationContato = contato?.trim().orEmpty()
        activationApelido = apelido?.trim().orEmpty()

        prefs().edit()
            .putString(PREF_ACTIVATION_STATUS, activationStatus)
            .putString(PREF_ACTIVATION_MESSAGE, activationMessage)
            .putString(PREF_EXPIRES_AT, activationExpiresAt)
            .putString(PREF_CONTATO, activationContato)
            .putString(PREF_ACTIVATION_APELIDO, activationApelido)
            .apply()
    }

    /**
     * Blanks only the in-memory credentials, which alone makes canOpenApp return false. The saved
     * status is left untouched.
     */
    private fun clearSavedServerCredentials() {
        activationServerUrl = ""
        activationUsername = ""
        activationPassword = ""
    }

    private fun hasValidServerCredentials(): Boolean {
        return activationServerUrl.isNotBlank() &&
            activationUsername.isNotBlank() &&
            activationPassword.isNotBlank()
    }

    /**
     * Accepts both the mapped values and raw ones, case-insensitively after trimming. Any other
     * status denies access, including OFFLINE, NAO_ENCONTRADO, AGUARDANDO and blank.
     */
    private fun isActivationStatusAllowed(status: String?): Boolean {
        val value = status?.trim()?.uppercase(Locale.ROOT).orEmpty()
        return value == "ATIVO" ||
            value == "ATIVADO" ||
            value == "TESTE" ||
            value == "NOVO" ||
            value == "LIBERADO" ||
            value == "OK"
    }

    /**
     * Statuses that displayActivationStatus shows as they are and that get the blocked fallback
     * message.
     */
    private fun isActivationStatusBlocked(status: String?): Boolean {
        val value = status?.trim()?.uppercase(Locale.ROOT).orEmpty()
        return value == "BLOQUEADO" || value == "EXPIRADO" || value == "VENCIDO"
    }

    /**
     * Parses the expiry strictly as yyyy-MM-dd HH:mm:ss in the device time zone and compares it
     * with the device clock. A blank value, a parse failure or any other format counts as not
     * expired, so such an expiry never blocks access on its own.
     */
    private fun isExpiredDate(expiresAt: String?): Boolean {
        val raw = expiresAt?.trim().orEmpty()
        if (raw.isBlank()) return false

        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getDefault()
            }
            val expiresDate = formatter.parse(raw) ?: return false
            System.currentTimeMillis() > expiresDate.time
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Access needs all of these: an allowed status that is not a blocked one, an expiry that has
     * not passed, and all three server credentials present. Example: status TESTE with a past
     * expiry returns false even though the server allowed it.
     */
    private fun canOpenApp(status: String, expiresAt: String): Boolean {
        if (!isActivationStatusAllowed(status)) return false

        // BLOQUEADO, EXPIRADO e VENCIDO permanecem bloqueados.
        if (isActivationStatusBlocked(status)) return false
        if (isExpiredDate(expiresAt)) return false
        if (!hasValidServerCredentials()) return false
        return true
    }

    /**
     * Picks a fallback text by the first failing condition, checking blocked status, then expiry,
     * then credentials. A non-blank server message, trimmed, always wins; when nothing fails, the
     * result may be empty.
     */
    private fun buildActivationMessage(status: String, message: String?, expiresAt: String?): String {
        return when {
            isActivationStatusBlocked(status) -> message?.takeIf { it.isNotBlank() }?.trim() ?: "Aparelho bloqueado ou licença vencida."
            isExpiredDate(expiresAt) -> message?.takeIf { it.isNotBlank() }?.trim() ?: "Período de teste expirado."
            !hasValidServerCredentials() -> message?.takeIf { it.isNotBlank() }?.trim() ?: "Aguardando configuração do aparelho."
            else -> message?.trim().orEmpty()
        }
    }

    /**
     * Example: ATIVO with a past expiry displays EXPIRADO; VENCIDO displays VENCIDO; an empty
     * status with a future expiry displays AGUARDANDO.
     */
    private fun displayActivationStatus(status: String?, expiresAt: String?): String {
        // Vencido pela data aparece como EXPIRADO.
        return when {
            isActivationStatusBlocked(status) -> status?.trim()?.ifBlank { "BLOQUEADO" } ?: "BLOQUEADO"
            isExpiredDate(expiresAt) -> "EXPIRADO"
            else -> status?.trim()?.ifBlank { "AGUARDANDO" } ?: "AGUARDANDO"
        }
    }

    /**
     * Queries the activation endpoint with the device ID and applies the answer. With showBusy, it
     * shows the loading screen and a waiting message and resets the route to "activation"; silent
     * checks from the poll only clear the feedback. Both outcomes return to the main thread to
     * save the payload, clear the busy and in-flight flags, and choose the route.
     */
    private fun performActivationCheck(showBusy: Boolean = true) {
        // A second call while one check is pending returns at once, without showing the busy
        // screen.
        if (activationRequestInFlight) return
        activationRequestInFlight = true
        if (showBusy) {
            activationBusy = true
            currentScreen = "activation"
            voiceFeedbackMessage = "Consultando servidor"
        } else {
            voiceFeedbackMessage = null
        }

        // The network work runs on Dispatchers.IO in a fresh scope. Everything inside that touches
        // Compose state goes through runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = getAppDeviceId()

                // GET usando apenas id=DEVICE_ID
                val urlString = "$ACTIVATION_ENDPOINT?id=${URLEncoder.encode(deviceId, "UTF-8")}"

                val url = URL(urlString)
                // The 15-second connect and read timeouts bound how long the busy screen can stay
                // up. After that, the timeout exception reaches the catch below and marks the
                // device OFFLINE.
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doInput = true
                }

                try {
                    val code = conn.responseCode
                    // Non-2xx replies are still read from the error stream and parsed as JSON, so
                    // an error reply with a JSON body is applied like a normal answer. A null
                    // stream or a non-JSON body throws and takes the OFFLINE path.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    val body = BufferedReader(InputStreamReader(stream)).use { it.readText() }
                    val obj = JSONObject(body)

                    // optString yields an empty string for missing keys, so absent fields become
                    // blank values rather than errors.
                    val rawStatus = obj.optString("status").trim().ifBlank { "AGUARDANDO" }
                    val serverUrl = obj.optString("server_url").trim()
                    val username = obj.optString("username").trim()
                    val password = obj.optString("password").trim()

                    val apelido = obj.optString("apelido").trim()
                    // Two spellings are accepted for some keys, the first non-blank winning:
                    // expira_em before expires_at, and message before mensagem.
                    val expiresAt = obj.optString("expira_em").trim().ifBlank {
                        obj.optString("expires_at").trim()
                    }
                    val contato = obj.optString("contato").trim()
                    val rawMessage = obj.optString("message").trim().ifBlank {
                        obj.optString("mensagem").trim()
                    }

                    // Normalizes server wording case-insensitively: ativado and ativo become
                    // ATIVO; novo, liberado, ok and teste become TESTE; vencido becomes EXPIRADO.
                    // Any other text is only uppercased, e.g. "pendente" becomes PENDENTE, which
                    // isActivationStatusAllowed rejects.
                    val status = when (rawStatus.lowercase(Locale.ROOT)) {
                        "ativado" -> "ATIVO"
                        "ativo" -> "ATIVO"
                        "novo" -> "TESTE"
                        "liberado", "ok", "teste" -> "TESTE"
                        "bloqueado" -> "BLOQUEADO"
                        "expirado" -> "EXPIRADO"
                        "vencido" -> "EXPIRADO"
                        "offline" -> "OFFLINE"
                        "nao_encontrado" -> "NAO_ENCONTRADO"
                        else -> rawStatus.uppercase(Locale.ROOT)
                    }

                    // Se expira_em estiver vencida pelo relógio do aparelho,
                    // bloqueia mesmo que o servidor envie ATIVO/TESTE.
                    val resolvedMessage = buildActivationMessage(status, rawMessage, expiresAt)

                    runOnUiThread {
                        saveActivationPayload(
                            status = status,
                            message = resolvedMessage,
                            serverUrl = serverUrl,
                            username = username,
                            password = password,
                            expiresAt = expiresAt,
                            contato = contato,
                            apelido = apelido
                        )
                        // If any credential is missing, all three are blanked, so a partial set
                        // saved just above cannot remain; canOpenApp then fails on credentials.
                        if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
                            clearSavedServerCredentials()
                        }
                        activationBusy = false
                        activationRequestInFlight = false
                        // When access is allowed, only the activation route moves to profiles, so
                        // a silent check that succeeds while the user is elsewhere leaves that
                        // screen alone. A denial forces the route back to "activation".
                        if (canOpenApp(activationStatus, activationExpiresAt)) {
                            if (currentScreen == "activation") {
                                currentScreen = "profiles"
                                AppNavigationState.updateScreen(AppScreen.PROFILES)
                            }
                        } else {
                            currentScreen = "activation"
                        }
                        voiceFeedbackMessage = null
                    }
                } finally {
                    // Runs whether parsing succeeded or threw, before any exception reaches the
                    // outer catch.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Any failure, from building the URL through JSON parsing, records OFFLINE with
                // the exception message, drops the credentials and expiry, keeps the last apelido
                // and returns to the activation route. The poll keeps retrying, because OFFLINE is
                // not an allowed status.
                runOnUiThread {
                    clearSavedServerCredentials()
                    saveActivationPayload(
                        status = "OFFLINE",
                        message = e.message ?: "Falha ao consultar servidor",
                        serverUrl = "",
                        username = "",
                        password = "",
                        expiresAt = "",
                        contato = "",
                        apelido = activationApelido
                    )
                    activationBusy = false
                    activationRequestInFlight = false
                    currentScreen = "activation"
                    voiceFeedbackMessage = null
                }
            }
        }
    }

    /**
     * Strips leading buscar, pesquisar or procurar prefixes, each followed by a colon or a space,
     * case-insensitively. Example: "Buscar: pesquisar matrix" becomes "pesquisar matrix" on the
     * first pass and "matrix" on the second; a text that is only a prefix becomes empty.
     */
    private fun sanitizeSearchQuery(value: String): String {
        var clean = value.trim()
        val prefixes = listOf("buscar:", "buscar ", "pesquisar:", "pesquisar ", "procurar:", "procurar ")
        var changed = true

        // The prefix scan restarts after each removal, because removing one prefix can expose
        // another.
        while (changed) {
            changed = false
            val lower = clean.lowercase(Locale.ROOT)

            for (prefix in prefixes) {
                if (lower.startsWith(prefix)) {
                    clean = clean.substring(prefix.length).trim()
                    changed = true
                    break
                }
            }
        }

        return clean
    }

    /**
     * Removes any number of leading "buscar:" and "comando:" wrappers, in any order, and trims the
     * rest. Example: "comando: buscar: matrix" becomes "buscar: matrix" and then "matrix".
     * Space-separated prefixes are kept for sanitizeSearchQuery to remove.
     */
    private fun unwrapRemoteText(value: String): String {
        var clean = value.trim()

        while (true) {
            val lower = clean.lowercase(Locale.ROOT)

            when {
                lower.startsWith("buscar:") -> {
                    clean = clean.substringAfter(":", "").trim()
                }
                lower.startsWith("comando:") -> {
                    clean = clean.substringAfter(":", "").trim()
                }
                else -> return clean
            }
        }
    }

    /**
     * Lowercases, decomposes to NFD, drops combining marks and collapses whitespace. Example:
     * "Avançar   2 Minutos" becomes "avancar 2 minutos". The seek and navigation matchers compare
     * against these forms.
     */
    private fun normalizeCommandText(value: String): String {
        return Normalizer.normalize(value.lowercase(Locale.getDefault()).trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Reads "<query> em filmes|séries|series|canais" after removing a BUSCAR: wrapper and any
     * search prefixes. Example: "BUSCAR: matrix em filmes" gives MOVIES with "matrix". A bare "em
     * canais" has no leading space, so no suffix matches and the result is null.
     */
    private fun parseSearchCommand(rawCommand: String): ParsedSearchCommand? {
        var body = rawCommand.trim()

        if (body.startsWith("BUSCAR:", ignoreCase = true)) {
            body = body.substringAfter(":", "").trim()
        }

        body = sanitizeSearchQuery(body)
        if (body.isBlank()) return null

        val lower = body.lowercase(Locale.ROOT)

        // The suffix is found on the lowercase copy but cut from the original text by length, so
        // the query keeps its original case. A query left blank after the cut makes the result
        // null.
        return when {
            lower.endsWith(" em filmes") -> {
                ParsedSearchCommand(SearchTarget.MOVIES, body.dropLast(" em filmes".length).trim())
            }
            lower.endsWith(" em series") -> {
                ParsedSearchCommand(SearchTarget.SERIES, body.dropLast(" em series".length).trim())
            }
            lower.endsWith(" em séries") -> {
                ParsedSearchCommand(SearchTarget.SERIES, body.dropLast(" em séries".length).trim())
            }
            lower.endsWith(" em canais") -> {
                ParsedSearchCommand(SearchTarget.CHANNELS, body.dropLast(" em canais".length).trim())
            }
            else -> null
        }?.takeIf { it.query.isNotBlank() }
    }

    /**
     * Turns phrases such as "avançar 2 minutos" into a direction and a number of seconds. Example:
     * the text normalizes to "avancar 2 minutos", counts as forward, and its time part "2 minutos"
     * yields 2 from its digits; because the text mentions minuto, that becomes 120 seconds.
     */
    private fun parsePlayerSeekCommand(command: String): ParsedPlayerSeekCommand? {
        val clean = sanitizeSearchQuery(unwrapRemoteText(command))
        val text = normalizeCommandText(clean)

        val forward = when {
            text.startsWith("avancar ") ||
            text.startsWith("adiantar ") ||
            text.startsWith("avancar em ") ||
            text.startsWith("adiantar em ") ||
            text.startsWith("frente ") -> true

            text.startsWith("voltar ") ||
            text.startsWith("retroceder ") ||
            text.startsWith("recuar ") ||
            text.startsWith("voltar em ") ||
            text.startsWith("recuar em ") -> false

            else -> return null
        }

        // The time part is everything after the first word, so a leading "em" stays in it; only
        // digits and number words are looked for. Example: "voltar em 30" gives "em 30", which
        // means 30 seconds back.
        val timePart = text.substringAfter(" ").trim()
        if (timePart.isBlank()) return null

        // Digits take precedence over number words, and only the first run of digits counts.
        val numberFromDigits = Regex("\\d+").find(timePart)?.value?.toIntOrNull()

        // Number words from one to ten match either as the whole time part or when followed by a
        // space, and the first matching line wins. Example: "tres segundos" gives 3.
        val numberFromWords = when {
            timePart.contains("um ") || timePart == "um" -> 1
            timePart.contains("uma ") || timePart == "uma" -> 1
            timePart.contains("dois ") || timePart == "dois" || timePart.contains("duas ") || timePart == "duas" -> 2
            timePart.contains("tres ") || timePart == "tres" -> 3
            timePart.contains("quatro ") || timePart == "quatro" -> 4
            timePart.contains("cinco ") || timePart == "cinco" -> 5
            timePart.contains("seis ") || timePart == "seis" -> 6
            timePart.contains("sete ") || timePart == "sete" -> 7
            timePart.contains("oito ") || timePart == "oito" -> 8
            timePart.contains("nove ") || timePart == "nove" -> 9
            timePart.contains("dez ") || timePart == "dez" -> 10
            else -> null
        }

        // With no amount at all the result is null, which handleRemoteCommand reports as a time it
        // could not understand.
        val amount = numberFromDigits ?: numberFromWords ?: return null
        // Without a unit, the amount is taken as seconds.
        val seconds = when {
            timePart.contains("minuto") || timePart.contains("minutos") -> amount * 60
            timePart.contains("segundo") || timePart.contains("segundos") -> amount
            else -> amount
        }

        // The floor of 1 turns "avancar 0" into a 1-second seek.
        return ParsedPlayerSeekCommand(
            forward = forward,
            seconds = seconds.coerceAtLeast(1)
        )
    }

    /**
     * Dispatches remote text. It unwraps the command and builds raw, cleaned and accent-free
     * variants, then tries in order: seek commands, exact key and player words, navigation
     * phrases, explicit catalogue searches, VoiceCommandParser, and finally a plain search. The
     * first match wins, so a new phrase must be placed before anything that would capture it,
     * above all the final search fallback.
     */
    private fun handleRemoteCommand(command: String) {
        val raw = command.trim()
        val unwrapped = unwrapRemoteText(raw)
        val rawLower = unwrapped.lowercase(Locale.ROOT)
        val cleanQuery = sanitizeSearchQuery(unwrapped)
        val normalized = normalizeCommandText(unwrapped)
        val normalizedCleanQuery = normalizeCommandText(cleanQuery)
        // Parsed up front, but used only when a seek prefix is detected below.
        val parsedSeekCommand = parsePlayerSeekCommand(unwrapped)

        // Seek is tested first so that "voltar 10 segundos" is not taken as a back command.
        // isSeekPrefix needs a word after "voltar", so a bare "voltar" reaches the VOLTAR branch,
        // and "voltar para ..." is left for the navigation phrases.
        if (isSeekPrefix(normalized) || isSeekPrefix(normalizedCleanQuery)) {
            if (currentScreen != "player") {
                showVoiceFeedback("Comando disponível apenas durante a reprodução")
                return
            }
            when {
                parsedSeekCommand == null -> {
                    showVoiceFeedback("Não entendi o tempo do comando")
                }
                parsedSeekCommand.forward -> playerSeekForward(parsedSeekCommand.seconds)
                else -> playerSeekBackward(parsedSeekCommand.seconds)
            }
            return
        }

        // A search is parsed only when the text starts with BUSCAR:, buscar, pesquisar or
        // procurar. It stays null unless parseSearchCommand also finds a catalogue suffix.
        val parsedSearchCommand = when {
            raw.startsWith("BUSCAR:", ignoreCase = true) -> parseSearchCommand(raw)
            // extractAfterPrefix serves only as a prefix test here: its result is discarded and
            // the whole unwrapped command is parsed.
            rawLower.extractAfterPrefix(unwrapped, "buscar ") != null -> parseSearchCommand(unwrapped)
            rawLower.extractAfterPrefix(unwrapped, "pesquisar ") != null -> parseSearchCommand(unwrapped)
            rawLower.extractAfterPrefix(unwrapped, "procurar ") != null -> parseSearchCommand(unwrapped)
            else -> null
        }

        when {
            unwrapped.equals("STATUS", ignoreCase = true) -> {
                showVoiceFeedback("Servidor HTTP conectado")
            }
            // The direction and OK words are replayed as D-pad key presses on the window, so they
            // act on whatever element has focus.
            unwrapped.equals("CIMA", ignoreCase = true) -> dispatchRemoteKey(KeyEvent.KEYCODE_DPAD_UP, "CIMA")
            unwrapped.equals("BAIXO", ignoreCase = true) -> dispatchRemoteKey(KeyEvent.KEYCODE_DPAD_DOWN, "BAIXO")
            unwrapped.equals("ESQUERDA", ignoreCase = true) -> dispatchRemoteKey(KeyEvent.KEYCODE_DPAD_LEFT, "ESQUERDA")
            unwrapped.equals("DIREITA", ignoreCase = true) -> dispatchRemoteKey(KeyEvent.KEYCODE_DPAD_RIGHT, "DIREITA")
            unwrapped.equals("OK", ignoreCase = true) -> dispatchRemoteKey(KeyEvent.KEYCODE_DPAD_CENTER, "OK")
            // Play and pause act only on the player route; elsewhere only a feedback text is
            // shown.
            unwrapped.equals("PLAY", ignoreCase = true) ||
                normalized == "continuar" ||
                normalized == "retomar" ||
                normalized == "reproduzir" -> {
                if (currentScreen == "player") {
                    playerPlay()
                } else {
                    showVoiceFeedback("Play disponível apenas durante a reprodução")
                }
            }
            unwrapped.equals("PAUSE", ignoreCase = true) ||
                normalized == "pausar" ||
                normalized == "pausa" -> {
                if (currentScreen == "player") {
                    playerPause()
                } else {
                    showVoiceFeedback("Pause disponível apenas durante a reprodução")
                }
            }
            // Tries a real back key press first, and falls back to goBack only when nothing
            // handles it.
            unwrapped.equals("VOLTAR", ignoreCase = true) -> {
                dispatchBackKey()
            }
            // Navigation phrases are matched against the accent-free normalized text.
            normalized in listOf("home", "ir para home", "voltar para home", "inicio", "ir para inicio", "voltar para inicio") -> {
                goHome()
                showVoiceFeedback("Indo para home")
            }
            normalized in listOf("filmes", "abrir filmes", "ir para filmes", "voltar para filmes") -> {
                openMovies()
                showVoiceFeedback("Abrindo filmes")
            }
            normalized in listOf("series", "séries", "abrir series", "abrir séries", "ir para series", "ir para séries", "voltar para series", "voltar para séries") -> {
                openSeries()
                showVoiceFeedback("Abrindo séries")
            }
            normalized in listOf("canais", "abrir canais", "ir para canais", "voltar para canais") -> {
                openChannels()
                showVoiceFeedback("Abrindo canais")
            }
            normalized in listOf("categorias", "categoria", "ir para categorias", "voltar para categorias", "ir para categoria", "voltar para categoria") -> {
                openCategories()
            }
            // An explicit catalogue search switches to that catalogue and passes the query,
            // whatever the current screen is.
            parsedSearchCommand != null -> {
                when (parsedSearchCommand.target) {
                    SearchTarget.MOVIES -> searchMovie(parsedSearchCommand.query)
                    SearchTarget.SERIES -> searchSeries(parsedSearchCommand.query)
                    SearchTarget.CHANNELS -> searchChannel(parsedSearchCommand.query)
                }
            }
            // Text that VoiceCommandParser recognizes is handed to VoiceEngine, with this activity
            // as the host.
            VoiceCommandParser.parse(unwrapped) != VoiceAction.None -> executeVoiceCommand(unwrapped)
            // Any remaining non-blank text becomes a search in the current catalogue; while
            // playing, the screen the player returns to counts. Example: "matrix" sent during a
            // movie opened from the movies screen searches movies for "matrix".
            cleanQuery.isNotBlank() -> {
                val target = if (currentScreen == "player") playerReturnScreen else currentScreen
                when (target) {
                    "movies" -> searchMovie(cleanQuery)
                    "series" -> searchSeries(cleanQuery)
                    "channels" -> searchChannel(cleanQuery)
                    else -> showVoiceFeedback("Busca indisponível nesta tela")
                }
            }
            else -> {
                // Reached only when nothing is left after unwrapping and prefix stripping, e.g.
                // for "comando:" or "pesquisar:".
                showVoiceFeedback("Comando remoto: $unwrapped")
            }
        }
    }

    /**
     * The lowercase receiver decides which prefix matches, and the original supplies the
     * case-preserved remainder, so both texts must have the same length. Returns null when no
     * prefix matches.
     */
    private fun String.extractAfterPrefix(original: String, vararg prefixes: String): String? {
        for (prefix in prefixes) {
            if (startsWith(prefix)) {
                return original.substring(prefix.length).trim()
            }
        }
        return null
    }

    /**
     * Uses the same prefixes as parsePlayerSeekCommand, except that "voltar " excludes "voltar
     * para ", so phrases such as "voltar para filmes" are not read as seek commands.
     */
    private fun isSeekPrefix(normalizedCommand: String): Boolean {
        return normalizedCommand.startsWith("avancar ") ||
            normalizedCommand.startsWith("adiantar ") ||
            normalizedCommand.startsWith("avancar em ") ||
            normalizedCommand.startsWith("adiantar em ") ||
            normalizedCommand.startsWith("frente ") ||
            (normalizedCommand.startsWith("voltar ") && !normalizedCommand.startsWith("voltar para ")) ||
            normalizedCommand.startsWith("retroceder ") ||
            normalizedCommand.startsWith("recuar ") ||
            normalizedCommand.startsWith("voltar em ") ||
            normalizedCommand.startsWith("recuar em ")
    }

    /**
     * Sends a down and up pair with the same timestamp and no repeat through the decor view, so
     * the focused UI receives them as one D-pad press.
     */
    private fun dispatchRemoteKey(keyCode: Int, label: String) {
        val now = SystemClock.uptimeMillis()

        val down = KeyEvent(
            now,
            now,
            KeyEvent.ACTION_DOWN,
            keyCode,
            0
        )

        val up = KeyEvent(
            now,
            now,
            KeyEvent.ACTION_UP,
            keyCode,
            0
        )

        window.decorView.dispatchKeyEvent(down)
        window.decorView.dispatchKeyEvent(up)
    }

    /**
     * Performs the same press as dispatchRemoteKey, for BACK. If neither event is consumed, goBack
     * performs the app's own back navigation.
     */
    private fun dispatchBackKey() {
        val now = SystemClock.uptimeMillis()

        val down = KeyEvent(
            now,
            now,
            KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_BACK,
            0
        )

        val up = KeyEvent(
            now,
            now,
            KeyEvent.ACTION_UP,
            KeyEvent.KEYCODE_BACK,
            0
        )

        val handledDown = window.decorView.dispatchKeyEvent(down)
        val handledUp = window.decorView.dispatchKeyEvent(up)

        if (!handledDown && !handledUp) {
            goBack()
        }
    }


    private fun executeVoiceCommand(text: String) {
        VoiceEngine.handleCommand(text, this)
    }

    /**
     * Clears all three pending voice searches, so the catalogue screens open without a query next
     * time.
     */
    override fun goHome() {
        voiceSearchQuery = null
        voiceSeriesSearchQuery = null
        voiceChannelSearchQuery = null
        currentScreen = "home"
        AppNavigationState.updateScreen(AppScreen.HOME)
    }

    /**
     * Comando de voz "Voltar":
     * - da home vai para perfis;
     * - em perfis apenas avisa, sem sair do app.
     */
    override fun goBack() {
        // Navigates back by route. The player returns to the screen that opened it; catalogues and
        // continue go home and clear every pending search; home goes to profiles; profiles stays
        // put with a message; any other route goes home.
        when (currentScreen) {
            "player" -> {
                // Bumped here as in PlayerScreen's onBack, so both ways of leaving the player
                // update home the same way.
                continueReloadKey += 1
                currentScreen = playerReturnScreen
                syncAppScreenFromCurrentScreen()
            }
            "movies", "series", "channels" -> {
                voiceSearchQuery = null
                voiceSeriesSearchQuery = null
                voiceChannelSearchQuery = null
                currentScreen = "home"
                AppNavigationState.updateScreen(AppScreen.HOME)
            }
            "continue" -> {
                voiceSearchQuery = null
                voiceSeriesSearchQuery = null
                voiceChannelSearchQuery = null
                currentScreen = "home"
                AppNavigationState.updateScreen(AppScreen.HOME)
            }
            "home" -> {
                currentScreen = "profiles"
                AppNavigationState.updateScreen(AppScreen.PROFILES)
            }
            "profiles" -> {
                showVoiceFeedback("Já está em perfis")
            }
            else -> {
                currentScreen = "home"
                AppNavigationState.updateScreen(AppScreen.HOME)
            }
        }
    }

    /**
     * Maps a route to its AppScreen; routes not listed, such as "continue" and "activation",
     * report UNKNOWN.
     */
    private fun syncAppScreenFromCurrentScreen() {
        when (currentScreen) {
            "home" -> AppNavigationState.updateScreen(AppScreen.HOME)
            "movies" -> AppNavigationState.updateScreen(AppScreen.MOVIE_CATEGORIES)
            "series" -> AppNavigationState.updateScreen(AppScreen.SERIES_CATEGORIES)
            "channels" -> AppNavigationState.updateScreen(AppScreen.CHANNELS)
            "profiles" -> AppNavigationState.updateScreen(AppScreen.PROFILES)
            "player" -> AppNavigationState.updateScreen(AppScreen.PLAYER)
            else -> AppNavigationState.updateScreen(AppScreen.UNKNOWN)
        }
    }

    /**
     * This setter and the two that follow clear the matching pending search, so the screen opens
     * without a query.
     */
    override fun openChannels() {
        voiceChannelSearchQuery = null
        currentScreen = "channels"
        AppNavigationState.updateScreen(AppScreen.CHANNELS)
    }

    override fun openMovies() {
        voiceSearchQuery = null
        currentScreen = "movies"
        AppNavigationState.updateScreen(AppScreen.MOVIE_CATEGORIES)
    }

    override fun openSeries() {
        voiceSeriesSearchQuery = null
        currentScreen = "series"
        AppNavigationState.updateScreen(AppScreen.SERIES_CATEGORIES)
    }

    /**
     * Clearing the query changes the key around the current catalogue screen, which recreates that
     * screen in its starting state. If no query was pending, the key stays the same and the screen
     * is not reset.
     */
    override fun openCategories() {
        when (currentScreen) {
            "movies" -> {
                voiceSearchQuery = null
                currentScreen = "movies"
                AppNavigationState.updateScreen(AppScreen.MOVIE_CATEGORIES)
                showVoiceFeedback("Voltando para categorias de filmes")
            }
            "series" -> {
                voiceSeriesSearchQuery = null
                currentScreen = "series"
                AppNavigationState.updateScreen(AppScreen.SERIES_CATEGORIES)
                showVoiceFeedback("Voltando para categorias de séries")
            }
            "channels" -> {
                voiceChannelSearchQuery = null
                currentScreen = "channels"
                AppNavigationState.updateScreen(AppScreen.CHANNELS)
                showVoiceFeedback("Voltando para categorias de canais")
            }
            else -> {
                showVoiceFeedback("Categorias disponíveis em filmes, séries e canais")
            }
        }
    }

    override fun openProfiles() {
        currentScreen = "profiles"
        AppNavigationState.updateScreen(AppScreen.PROFILES)
    }

    override fun openFavorites() {
        // Abre canais e orienta a abrir os Favoritos Inteligentes.
        currentScreen = "channels"
        AppNavigationState.updateScreen(AppScreen.CHANNELS)
        showVoiceFeedback("Abra Favoritos Inteligentes em canais")
    }

    /**
     * Continue watching has no AppScreen of its own and is reported as HOME.
     */
    override fun continueWatching() {
        currentScreen = "continue"
        AppNavigationState.updateScreen(AppScreen.HOME)
    }

    /**
     * Busca global: apenas exibe a mensagem de espera, sem pesquisar.
     */
    override fun searchGlobal(query: String) {
        showVoiceFeedback("Por favor aguarde...\nEstamos realizando sua pesquisa.")
    }

    /**
     * Cleans the query, stores it as the movies screen's pending search and switches the route;
     * the key around the screen makes a new query recreate it. The series and channel variants
     * below work the same way. Example: "buscar matrix" is stored as "matrix".
     */
    override fun searchMovie(query: String) {
        val cleanQuery = sanitizeSearchQuery(query)
        voiceSearchQuery = cleanQuery
        currentScreen = "movies"
        AppNavigationState.updateScreen(AppScreen.MOVIE_CATEGORIES)
        showVoiceFeedback("Por favor aguarde...\nBuscando filme: $cleanQuery")
    }

    override fun searchSeries(query: String) {
        val cleanQuery = sanitizeSearchQuery(query)
        voiceSeriesSearchQuery = cleanQuery
        currentScreen = "series"
        AppNavigationState.updateScreen(AppScreen.SERIES_CATEGORIES)
        showVoiceFeedback("Por favor aguarde...\nBuscando série: $cleanQuery")
    }

    override fun searchChannel(query: String) {
        val cleanQuery = sanitizeSearchQuery(query)
        voiceChannelSearchQuery = cleanQuery
        currentScreen = "channels"
        AppNavigationState.updateScreen(AppScreen.CHANNELS)
        showVoiceFeedback("Por favor aguarde...\nBuscando canal: $cleanQuery")
    }

    /**
     * Player commands go to PlayerCommandCenter whatever the route is; handleRemoteCommand checks
     * for the player route before calling these.
     */
    override fun playerPlay() {
        PlayerCommandCenter.send(PlayerRemoteCommandType.PLAY)
        showVoiceFeedback("Play executado")
    }

    override fun playerPause() {
        PlayerCommandCenter.send(PlayerRemoteCommandType.PAUSE)
        showVoiceFeedback("Pause executado")
    }

    /**
     * Example: 120 seconds sends SEEK_FORWARD with 120 and shows "Avançando 2 minutos".
     */
    override fun playerSeekForward(seconds: Int) {
        PlayerCommandCenter.send(PlayerRemoteCommandType.SEEK_FORWARD, seconds)
        showVoiceFeedback("Avançando ${formatVoiceTime(seconds)}")
    }

    override fun playerSeekBackward(seconds: Int) {
        PlayerCommandCenter.send(PlayerRemoteCommandType.SEEK_BACKWARD, seconds)
        showVoiceFeedback("Voltando ${formatVoiceTime(seconds)}")
    }

    override fun openCategoryByName(name: String) {
        showVoiceFeedback("Categoria ainda será ligada: $name")
    }

    override fun openSeason(number: Int) {
        showVoiceFeedback("Temporada $number ainda será ligada")
    }

    override fun openEpisode(number: Int) {
        showVoiceFeedback("Episódio $number ainda será ligado")
    }

    /**
     * Every feedback path writes this state, which the overlay displays and the LaunchedEffect in
     * setContent reacts to.
     */
    override fun showVoiceFeedback(message: String) {
        voiceFeedbackMessage = message
    }

    /**
     * Values of 60 or more are shown in whole minutes, dropping the remainder: 90 gives "1 minuto"
     * and 150 gives "2 minutos". Below 60, 1 gives "1 segundo" and 30 gives "30 segundos".
     */
    private fun formatVoiceTime(seconds: Int): String {
        return if (seconds >= 60) {
            val minutes = seconds / 60
            if (minutes == 1) "1 minuto" else "$minutes minutos"
        } else {
            if (seconds == 1) "1 segundo" else "$seconds segundos"
        }
    }
}
