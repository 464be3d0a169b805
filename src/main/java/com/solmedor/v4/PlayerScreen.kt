/*
 * Plays one media URL full-screen in an ExoPlayer and, for series, moves on to the next episode.
 * The title, URL, start position and resume flag are held in Compose state. Changing the URL
 * builds a new player, which restarts every effect keyed on the player and runs the
 * DisposableEffect again for the new one. Remote commands from PlayerCommandCenter and free-text
 * voice commands both toggle playback or seek, and each shows a short message that clears itself.
 * A once-a-second poll raises a countdown overlay near the end of a series episode; when the
 * countdown ends or "Abrir agora" is tapped, openNextEpisode writes the next episode from
 * SeriesNextManager into that state.
 */
package com.solmedor.v4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * The parameters seed the remembered state only on first composition. Later changes to title, url,
 * startPositionMs or allowResume from the caller are ignored; only openNextEpisode changes what
 * plays. voiceCommand is the exception, because its effect is keyed on it directly.
 */
@Composable
fun PlayerScreen(
    currentProfileId: String,
    title: String,
    url: String,
    startPositionMs: Long = 0L,
    allowResume: Boolean = false,
    isLiveChannel: Boolean = false,
    voiceCommand: String? = null,
    onVoiceCommandConsumed: () -> Unit = {},
    onBack: () -> Unit
) {
    val context = LocalContext.current

    // The title and URL change when the next episode opens; each player's dispose step gets the
    // values it was built with (see the DisposableEffect below).
    var currentTitle by remember { mutableStateOf(title) }
    var currentUrl by remember { mutableStateOf(url) }
    var currentStartPositionMs by remember { mutableStateOf(startPositionMs) }
    var currentAllowResume by remember { mutableStateOf(allowResume) }

    // Keyed on the URL, so the watch-start time resets each time a new episode begins, not each
    // time the screen recomposes.
    val watchedStartAt = remember(currentUrl) {
        System.currentTimeMillis()
    }

    // The overlay flags are reset on every URL change by the LaunchedEffect(currentUrl) below.
    // Cancelled stops the end-of-episode poll for this episode, and triggered keeps the countdown
    // from opening the next episode twice.
    var showNextEpisodeOverlay by remember { mutableStateOf(false) }
    var nextEpisodeCountdown by remember { mutableStateOf(5) }
    var autoNextCancelled by remember { mutableStateOf(false) }
    var autoNextTriggered by remember { mutableStateOf(false) }
    var playerVoiceMessage by remember { mutableStateOf<String?>(null) }

    // This is recomputed on each composition but read only when a new player is built. For
    // example, allowResume true with startPositionMs -500 gives 0, and allowResume false always
    // gives 0.
    val initialPosition = if (currentAllowResume) {
        currentStartPositionMs.coerceAtLeast(0L)
    } else {
        0L
    }

    // A new player is built only when currentUrl changes. Effects keyed on exoPlayer therefore
    // restart per episode, and the AndroidView update step rebinds the view to the new player.
    val exoPlayer = remember(currentUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(currentUrl))
            prepare()

            // Só usa a posição salva quando a retomada é permitida.
            seekTo(initialPosition)

            playWhenReady = true
        }
    }

    // The amount is clamped to at least 1 second, so 0 seeks 1000 ms. Forward seeks are capped at
    // the duration only when the duration is positive, so an unknown duration leaves them
    // uncapped. For example, position 50000 and duration 60000 with forward 30 gives 80000, capped
    // to 60000.
    fun executarSeek(forward: Boolean, seconds: Int) {
        val ms = seconds.coerceAtLeast(1) * 1000L
        val atual = exoPlayer.currentPosition
        val duracao = exoPlayer.duration

        val novaPosicao = if (forward) {
            if (duracao > 0L) {
                (atual + ms).coerceAtMost(duracao)
            } else {
                atual + ms
            }
        } else {
            (atual - ms).coerceAtLeast(0L)
        }

        exoPlayer.seekTo(novaPosicao)

        playerVoiceMessage = if (forward) {
            "Avançando ${formatarTempoSegundos(seconds)}"
        } else {
            "Voltando ${formatarTempoSegundos(seconds)}"
        }
    }

    // The listener is registered again for each new player, so remote commands always reach the
    // player that is currently built. The seconds value is passed to executarSeek unchanged.
    LaunchedEffect(exoPlayer) {
        PlayerCommandCenter.setListener { command ->
            when (command.type) {
                PlayerRemoteCommandType.PLAY -> {
                    exoPlayer.play()
                    playerVoiceMessage = "Reproduzindo"
                }

                PlayerRemoteCommandType.PAUSE -> {
                    exoPlayer.pause()
                    playerVoiceMessage = "Pausado"
                }

                PlayerRemoteCommandType.SEEK_FORWARD -> {
                    executarSeek(forward = true, seconds = command.seconds)
                }

                PlayerRemoteCommandType.SEEK_BACKWARD -> {
                    executarSeek(forward = false, seconds = command.seconds)
                }
            }
        }
    }

    LaunchedEffect(voiceCommand) {
        // A null or blank command returns before onVoiceCommandConsumed, so only non-blank
        // commands are reported as consumed.
        val cmd = voiceCommand?.lowercase()?.trim() ?: return@LaunchedEffect
        if (cmd.isBlank()) return@LaunchedEffect

        // The branches are checked in order and only the first match runs. "pausar" is tested
        // before the play words, and a phrase such as "pular para voltar" seeks forward because
        // the forward words come first.
        when {
            cmd.contains("pausar") || cmd == "pause" || cmd.contains("pause") -> {
                exoPlayer.pause()
                playerVoiceMessage = "Pausado"
            }

            cmd.contains("play") ||
                cmd.contains("continuar") ||
                cmd.contains("reproduzir") ||
                cmd.contains("retomar") -> {
                exoPlayer.play()
                playerVoiceMessage = "Reproduzindo"
            }

            cmd.contains("avançar") ||
                cmd.contains("avancar") ||
                cmd.contains("adiantar") ||
                cmd.contains("pular") -> {
                // The amount comes from the first number and the unit word in the phrase. For
                // example, "avançar 2 minutos" gives 120000 ms, and a phrase with no number gives
                // 1000 ms.
                val tempoMs = extrairTempoMs(cmd)
                val duracao = exoPlayer.duration

                val novaPosicao = if (duracao > 0L) {
                    (exoPlayer.currentPosition + tempoMs).coerceAtMost(duracao)
                } else {
                    exoPlayer.currentPosition + tempoMs
                }

                exoPlayer.seekTo(novaPosicao)
                playerVoiceMessage = "Avançando ${formatarTempo(tempoMs)}"
            }

            cmd.contains("voltar") || cmd.contains("retroceder") || cmd.contains("rebobinar") -> {
                val tempoMs = extrairTempoMs(cmd)
                val novaPosicao = (exoPlayer.currentPosition - tempoMs).coerceAtLeast(0L)

                exoPlayer.seekTo(novaPosicao)
                playerVoiceMessage = "Voltando ${formatarTempo(tempoMs)}"
            }
        }

        // This runs even when no branch matched. Because the effect is keyed on the command
        // string, clearing it lets the same phrase trigger again next time.
        onVoiceCommandConsumed()
    }

    // Each new message restarts the 1800 ms timer. Setting the same text again while it is showing
    // does not change the state, so the timer is not restarted.
    LaunchedEffect(playerVoiceMessage) {
        if (playerVoiceMessage != null) {
            delay(1800)
            playerVoiceMessage = null
        }
    }

    LaunchedEffect(currentUrl) {
        showNextEpisodeOverlay = false
        nextEpisodeCountdown = 5
        autoNextCancelled = false
        autoNextTriggered = false
    }

    // This polls once a second for the life of the current player. It raises the overlay once 20 s
    // or less remain, but only for a series episode that has not been cancelled or already
    // advanced. For example, duration 1500000 and position 1482000 leave 18000 ms, which raises
    // the overlay.
    LaunchedEffect(exoPlayer) {
        while (true) {
            delay(1000)

            if (
                !isSeriesPlayback(currentUrl) ||
                autoNextCancelled ||
                autoNextTriggered
            ) {
                continue
            }

            val duration = exoPlayer.duration
            val position = exoPlayer.currentPosition

            // The duration is not positive until the media length is known, so the poll skips
            // those ticks.
            if (duration <= 0L) {
                continue
            }

            val remainingMs = duration - position

            // The poll keeps setting this to true on every later tick. Only cancelling or
            // triggering stops it, so hiding the overlay any other way lets it reappear within a
            // second.
            if (remainingMs <= 20_000L) {
                showNextEpisodeOverlay = true
            }
        }
    }

    // When the overlay is hidden, this effect restarts with false and returns at once. That
    // cancels any running countdown, which is how "Cancelar" stops it midway.
    LaunchedEffect(showNextEpisodeOverlay) {
        if (!showNextEpisodeOverlay) return@LaunchedEffect

        nextEpisodeCountdown = 5

        while (nextEpisodeCountdown > 0) {
            delay(1000)
            nextEpisodeCountdown -= 1
        }

        // This check blocks a second switch if "Abrir agora" was tapped or the countdown was
        // cancelled during the 5 seconds.
        if (!autoNextCancelled && !autoNextTriggered) {
            autoNextTriggered = true
            openNextEpisode(
                setCurrentTitle = { currentTitle = it },
                setCurrentUrl = { currentUrl = it },
                setCurrentStartPositionMs = { currentStartPositionMs = it },
                setCurrentAllowResume = { currentAllowResume = it },
                setShowNextEpisodeOverlay = { showNextEpisodeOverlay = it },
                setNextEpisodeCountdown = { nextEpisodeCountdown = it },
                setAutoNextCancelled = { autoNextCancelled = it },
                setAutoNextTriggered = { autoNextTriggered = it }
            )
        }
    }

    // Keyed on the player, so each episode switch disposes the previous player's effect before
    // this one starts.
    DisposableEffect(exoPlayer) {
        // The title and URL are read when this player's effect starts, so its progress is saved
        // under its own episode even after a switch to the next one.
        PlayerScreenDisposal(
            isLiveChannel,
            watchedStartAt,
            context,
            currentProfileId,
            exoPlayer,
            currentTitle,
            currentUrl
        )
    }

    // The overlay is hidden before leaving so the countdown effect is cancelled and cannot open an
    // episode after back is pressed.
    BackHandler {
        showNextEpisodeOverlay = false
        onBack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The factory builds the view once. The update step re-points it at whichever player the
        // current URL produced.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = true
                    player = exoPlayer
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.player = exoPlayer
            }
        )

        Text(
            text = currentTitle,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            color = Color.White,
            fontSize = 18.sp
        )

        if (playerVoiceMessage != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(
                        color = Color(0xDD101720),
                        shape = RoundedCornerShape(18.dp)
                    )
                    .border(
                        width = 2.dp,
                        color = Color.White,
                        shape = RoundedCornerShape(18.dp)
                    )
                    .padding(horizontal = 34.dp, vertical = 22.dp)
            ) {
                Text(
                    text = playerVoiceMessage.orEmpty(),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // The overlay is anchored bottom-right over the video and shows the live countdown value.
        if (showNextEpisodeOverlay) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(20.dp)
                    .background(
                        color = Color(0xE6101720),
                        shape = RoundedCornerShape(18.dp)
                    )
                    .border(
                        width = 2.dp,
                        color = Color.White,
                        shape = RoundedCornerShape(18.dp)
                    )
                    .padding(18.dp)
            ) {
                Column {
                    Text(
                        text = "Próximo episódio em $nextEpisodeCountdown",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    Row {
                        Box(
                            modifier = Modifier
                                .background(
                                    color = Color(0xFF2E7D32),
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .clickable {
                                    // Setting the trigger flag first blocks the countdown branch
                                    // until openNextEpisode resets it with the new URL.
                                    autoNextTriggered = true
                                    openNextEpisode(
                                        setCurrentTitle = { currentTitle = it },
                                        setCurrentUrl = { currentUrl = it },
                                        setCurrentStartPositionMs = { currentStartPositionMs = it },
                                        setCurrentAllowResume = { currentAllowResume = it },
                                        setShowNextEpisodeOverlay = { showNextEpisodeOverlay = it },
                                        setNextEpisodeCountdown = { nextEpisodeCountdown = it },
                                        setAutoNextCancelled = { autoNextCancelled = it },
                                        setAutoNextTriggered = { autoNextTriggered = it }
                                    )
                                }
                                .padding(10.dp)
                        ) {
                            Text(
                                text = "Abrir agora",
                                color = Color.White
                            )
                        }

                        Spacer(modifier = Modifier.width(10.dp))

                        Box(
                            modifier = Modifier
                                .background(
                                    color = Color(0xFF8B1E1E),
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .clickable {
                                    // Hiding the overlay also restarts the countdown effect, which
                                    // ends the countdown early. The cancelled flag stops the poll
                                    // from raising the overlay again for this episode.
                                    autoNextCancelled = true
                                    showNextEpisodeOverlay = false
                                }
                                .padding(10.dp)
                        ) {
                            Text(
                                text = "Cancelar",
                                color = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hours are not split out. For example, 125 gives "2min 5s", 3600 gives "60min", and 0 or a
 * negative value shows as "1s".
 */
private fun formatarTempoSegundos(seconds: Int): String {
    val safeSeconds = seconds.coerceAtLeast(1)
    val minutos = safeSeconds / 60
    val segundos = safeSeconds % 60

    return when {
        minutos > 0 && segundos > 0 -> "${minutos}min ${segundos}s"
        minutos > 0 -> "${minutos}min"
        else -> "${segundos}s"
    }
}

/**
 * Returns true only when SeriesNextManager's current episode is the URL being played and it has a
 * non-blank next URL.
 */
private fun isSeriesPlayback(
    currentUrl: String
): Boolean {
    return SeriesNextManager.currentEpisodeUrl == currentUrl &&
        !SeriesNextManager.nextEpisodeUrl.isNullOrBlank()
}

/**
 * Returns without changing anything when no next URL is set. Otherwise it sets the new URL, which
 * builds a new player. Because resume is turned off, that player starts at 0 whatever position was
 * stored.
 */
private fun openNextEpisode(
    setCurrentTitle: (String) -> Unit,
    setCurrentUrl: (String) -> Unit,
    setCurrentStartPositionMs: (Long) -> Unit,
    setCurrentAllowResume: (Boolean) -> Unit,
    setShowNextEpisodeOverlay: (Boolean) -> Unit,
    setNextEpisodeCountdown: (Int) -> Unit,
    setAutoNextCancelled: (Boolean) -> Unit,
    setAutoNextTriggered: (Boolean) -> Unit
) {
    val nextUrl = SeriesNextManager.nextEpisodeUrl ?: return
    val nextTitle = SeriesNextManager.nextEpisodeTitle ?: "Próximo episódio"

    setCurrentTitle(nextTitle)
    setCurrentUrl(nextUrl)
    setCurrentStartPositionMs(0L)
    setCurrentAllowResume(false)
    setShowNextEpisodeOverlay(false)
    setNextEpisodeCountdown(5)
    setAutoNextCancelled(false)
    // The flags are cleared here as well as in the currentUrl effect, so the state is reset within
    // the same step that switches the episode.
    setAutoNextTriggered(false)
}

private fun extrairTempoMs(texto: String): Long {
    // Takes the first run of digits anywhere in the text. A run too long for a Long falls back to
    // 1, the same as no digits at all.
    val numero = "\\d+".toRegex().find(texto)?.value?.toLongOrNull() ?: 1L

    // Hour words are checked before minute words. Text with no unit counts the number as seconds,
    // so "voltar 10" gives 10000 ms.
    return when {
        texto.contains("hora") || texto.contains("horas") -> numero * 60L * 60L * 1000L
        texto.contains("minuto") || texto.contains("minutos") -> numero * 60L * 1000L
        texto.contains("segundo") || texto.contains("segundos") -> numero * 1000L
        else -> numero * 1000L
    }
}

private fun formatarTempo(ms: Long): String {
    // Milliseconds are cut down to whole seconds with a floor of 1. For example, 90000 gives "1min
    // 30s" and 500 gives "1s".
    val totalSegundos = (ms / 1000L).coerceAtLeast(1L)
    val minutos = totalSegundos / 60L
    val segundos = totalSegundos % 60L

    return when {
        minutos > 0L && segundos > 0L -> "${minutos}min ${segundos}s"
        minutos > 0L -> "${minutos}min"
        else -> "${segundos}s"
    }
}
