/*
 * Shared building blocks of the catalogue screens: a search matcher, a page frame that moves D-pad
 * focus into its content, a status block that replaces the list while loading, failed or empty,
 * and focusable rows and chips. Each screen wraps its body in CatalogPage, calls CatalogStatus
 * first and draws its rows only when that returns false. The focus request CatalogPage makes
 * therefore lands either on the list or on the retry row.
 */
package com.solmedor.v4

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pieces shared by the catalogue screens (movies, series, channels, continue watching).

/** True when the name contains the query, ignoring case, accents and punctuation. */
internal fun matchesSearch(name: String, query: String): Boolean {
    // When the normalized query is blank, every name fails, so an empty search lists nothing
    // instead of everything; otherwise it is a substring test on the two normalized strings.
    val q = ChannelSmartFavoritesStore.normalizeChannelText(query)
    return q.isNotBlank() && ChannelSmartFavoritesStore.normalizeChannelText(name).contains(q)
}

/**
 * Dark full-screen page with a title line, as on the home screen. Each time focusKey changes (a new
 * stage, or the list after loading) the focus enters the content, so the D-pad starts on its first
 * row.
 */
@Composable
internal fun CatalogPage(title: String, subtitle: String = "", focusKey: Any? = title, content: @Composable ColumnScope.() -> Unit) {
    // Remembered so that, across recompositions, the effect below always targets the same node the
    // content column is tied to.
    val focus = remember { FocusRequester() }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1020)).padding(horizontal = 32.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFFB8CAE3), fontSize = 15.sp)
        Spacer(Modifier.height(14.dp))
        // The requester sits on a focus group, so a request moves focus to a focusable child
        // inside the content rather than onto the column itself.
        Column(modifier = Modifier.focusRequester(focus).focusGroup(), content = content)
    }
    // Reruns only when focusKey differs by equality, so recompositions with an equal key do not
    // pull focus back to the first row.
    LaunchedEffect(focusKey) {
        // Waits for the next frame so content composed in this pass is attached; requesting at
        // once could find no focusable child yet.
        withFrameNanos { }
        // A request that throws, such as on a requester not yet attached, is ignored rather than
        // crashing the page.
        runCatching { focus.requestFocus() }
    }
}

/**
 * Loading, error (with a retry control) or empty notice. Returns true when one of them was shown,
 * so the caller draws its list only otherwise.
 */
@Composable
internal fun CatalogStatus(isLoading: Boolean, loadingMessage: String?, error: String?, emptyMessage: String?, onRetry: () -> Unit): Boolean {
    // Checks run in order, so loading hides an error and an error hides the empty notice; e.g.
    // isLoading true with an error set shows only the spinner.
    when {
        isLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(color = Color.White)
            Spacer(Modifier.width(16.dp))
            // A null loadingMessage falls back to a generic loading text.
            Text(loadingMessage ?: "Carregando...", color = Color.White, fontSize = 18.sp)
        }
        error != null -> Column {
            Text(error, color = Color(0xFFFF4D4F), fontSize = 18.sp)
            Spacer(Modifier.height(12.dp))
            // The retry is a CatalogRow, so it is focusable and is where CatalogPage's focus
            // request lands when an error replaces the list.
            CatalogRow(title = "Tentar novamente", onClick = onRetry)
        }
        emptyMessage != null -> Text(emptyMessage, color = Color(0xFFB8CAE3), fontSize = 18.sp)
        else -> return false
    }
    return true
}

/** A focusable row of a catalogue list; confirm keys open it on key-up through clickable. */
@Composable
internal fun CatalogRow(
    title: String,
    detail: String = "",
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {}
) {
    // Set from hasFocus rather than isFocused, so the row stays highlighted while focus sits on a
    // child such as the trailing chip; both the fill and the border read it.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused || selected) Color(0xCC223A5E) else Color(0xAA162235))
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF3F506A), RoundedCornerShape(14.dp))
            .onFocusChanged { focused = it.hasFocus }
            .clickable { onClick() }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the texts all the width the trailing content leaves, so a long title
        // ellipsizes instead of pushing the chip off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail.isNotBlank()) Text(detail, color = Color(0xFFB8CAE3), fontSize = 14.sp, maxLines = 1)
        }
        trailing()
    }
}

/** Small focusable chip, used for season tabs and row actions. */
@Composable
internal fun CatalogChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Tracks only the chip's own focus; selected drives the fill and focused drives the border, so
    // a selected chip under focus shows both.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Color(0xFF1565C0) else Color(0xAA0F1826))
            .border(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0x80334760), RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
