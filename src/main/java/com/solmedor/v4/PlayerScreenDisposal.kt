/*
 * Runs when the player screen's composable effect is disposed. It records how the session ended,
 * then detaches the command listener and releases the player. Live channels add the elapsed
 * wall-clock time to the profile's watch-time record. Other content is saved as a movie resume
 * entry with its position and duration.
 */
package com.solmedor.v4

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenDisposal(
    private val isLiveChannel: Boolean,
    private val watchedStartAt: Long,
    private val context: Context,
    private val currentProfileId: String,
    private val exoPlayer: ExoPlayer,
    private val currentTitle: String,
    private val currentUrl: String
) : DisposableEffectResult {
    override fun dispose() {
        if (isLiveChannel) {
            // Wall-clock span: a start of 1,000 and a disposal at 61,000 give 60,000 ms.
            val elapsedMillis = System.currentTimeMillis() - watchedStartAt
            ChannelSmartFavoritesStore.registerWatchTime(
                context,
                currentProfileId,
                currentTitle,
                elapsedMillis
            )
        } else {
            // Both values are read here, before the release call below ends the player's use.
            val totalDurationForDispose = exoPlayer.duration
            val lastPositionForDispose = exoPlayer.currentPosition
            // Only remember progress for movies watched past the first 15 seconds
            if (totalDurationForDispose > 0L && lastPositionForDispose > 15_000L) {
                ContinueWatchingStore.upsert(
                    context,
                    currentProfileId,
                    ContinueWatchingItem(
                        currentUrl,
                        currentTitle,
                        currentUrl,
                        null,
                        ContinueItemType.MOVIE,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        lastPositionForDispose,
                        totalDurationForDispose,
                        System.currentTimeMillis()
                    )
                )
            }
        }
        // This runs on both branches, once any progress has been taken from the player.
        PlayerCommandCenter.setListener(null)
        exoPlayer.release()
    }
}
