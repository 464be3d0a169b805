/*
 * Lists the profile's unfinished items and reopens one in the player at its saved position.
 */
package com.solmedor.v4

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun ContinueScreen(
    selectedProfileId: String,
    onBack: () -> Unit,
    onOpenPlayer: (title: String, url: String, positionMs: Long) -> Unit
) {
    val context = LocalContext.current
    // ContinueWatchingStore.load returns the newest first.
    val items = remember(selectedProfileId) { ContinueWatchingStore.load(context, selectedProfileId) }

    BackHandler { onBack() }

    CatalogPage(title = "Continuar assistindo", subtitle = "${items.size} itens") {
        // With loading false and no error, CatalogStatus can only show the empty notice, so the
        // retry callback is never reached.
        if (CatalogStatus(false, null, null, if (items.isEmpty()) "Nada para continuar assistindo" else null, onRetry = {})) return@CatalogPage
        LazyColumn {
            items(items) { item ->
                CatalogRow(title = item.title, detail = "${item.progressPercent}% assistido", onClick = {
                    onOpenPlayer(item.title, item.streamUrl, item.positionMs)
                })
            }
        }
    }
}
