/*
 * Builds the home menu. It draws a background image under an overlay, a title, and three cards
 * that open channels, movies or series. An exit button sits in the bottom-left corner. A continue
 * button appears in the bottom-right corner only when ContinueWatchingStore returns a non-empty
 * result for the current profile. HomeScreen keeps which card is highlighted, starts focus on the
 * first card, and sends the system back action to the profile callback. Each card or button keeps
 * its own focus flag, which decides its colors.
 */
package com.solmedor.v4

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns all navigation. This composable only calls the lambdas it is given and keeps no
 * navigation state of its own.
 */
@Composable
fun HomeScreen(
    currentProfileId: String,
    continueReloadKey: Int,
    onOpenChannels: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenSeries: () -> Unit,
    onExitApp: () -> Unit,
    onBackToProfiles: () -> Unit,
    onOpenContinue: () -> Unit
) {
    val context = LocalContext.current
    // Starts as false, so the continue button stays hidden until the load below finishes and finds
    // items.
    var hasContinueItems by remember { mutableStateOf(false) }

    // Runs again whenever the profile or continueReloadKey changes. Changing the key re-checks the
    // store even when the profile stays the same, for example a change from 3 to 4 with the same
    // profile.
    LaunchedEffect(currentProfileId, continueReloadKey) {
        hasContinueItems = ContinueWatchingStore.load(context, currentProfileId).isNotEmpty()
    }

    // Back never leaves the app from here. Only the exit button calls onExitApp.
    BackHandler {
        onBackToProfiles()
    }

    val firstFocusRequester = remember { FocusRequester() }
    // Holds 0, 1 or 2 for Canais, Filmes and Séries. It survives recreation, so the same card
    // stays highlighted after a configuration change.
    var selectedIndex by rememberSaveable { mutableStateOf(0) }

    // Keyed on Unit, so it runs only when HomeScreen enters composition. The effect runs after
    // composition, when the requester is already attached to the first card.
    LaunchedEffect(Unit) { firstFocusRequester.requestFocus() }

    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.bg_noite),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Later children of a Box draw on top, so this overlay covers the image and sits under the
        // menu.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xAA070B12))
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("ZTV", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(28.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Only this card holds the requester, so initial focus always lands on Canais and
                // never on the other cards.
                HomeCard("Canais", selectedIndex == 0, modifier = Modifier.focusRequester(firstFocusRequester), onFocused = { selectedIndex = 0 }, onClick = onOpenChannels)
                HomeCard("Filmes", selectedIndex == 1, onFocused = { selectedIndex = 1 }, onClick = onOpenMovies)
                HomeCard("Séries", selectedIndex == 2, onFocused = { selectedIndex = 2 }, onClick = onOpenSeries)
            }
        }

        // Drawn after the menu Column, so it sits above the menu in the corner.
        ExitButton(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 4.dp, end = 0.dp, bottom = 4.dp),
            onExit = onExitApp
        )

        // The store result drives this check, so the button disappears again if a later reload
        // finds the store empty.
        if (hasContinueItems) {
            ContinueButton(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 4.dp, bottom = 4.dp),
                onClick = onOpenContinue
            )
        }
    }
}

@Composable
private fun HomeCard(
    title: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    // The highlight uses isSelected or focused. If focus moves from Filmes to the exit button,
    // focused becomes false, but selectedIndex is still 1, so Filmes stays highlighted.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .width(220.dp)
            .height(240.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (isSelected || focused) Color(0xCC223A5E) else Color(0xAA162235))
            .border(if (isSelected || focused) 3.dp else 1.dp, if (isSelected || focused) Color.White else Color(0xFF3F506A), RoundedCornerShape(22.dp))
            .onFocusChanged {
                focused = it.isFocused
                // Reports only focus gains. Losing focus leaves selectedIndex unchanged until
                // another card gains focus.
                if (it.isFocused) onFocused()
            }
            // Remote confirm keys open the card on key release
            .onKeyEvent { event ->
                val e = event.nativeKeyEvent
                // Key-down events return false, so they pass on unhandled. For DPAD_CENTER, the
                // down event returns false and the up event calls onClick and returns true, which
                // consumes the event.
                if (e.action == AndroidKeyEvent.ACTION_UP &&
                    (e.keyCode == AndroidKeyEvent.KEYCODE_ENTER ||
                    e.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                    e.keyCode == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER)
                ) {
                    onClick()
                    true
                } else {
                    false
                }
            }
            .focusable()
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // A plain tinted square shown above the title. It has no image or text.
            Box(modifier = Modifier.size(54.dp).clip(RoundedCornerShape(14.dp)).background(Color(0x33FFFFFF)))
            Spacer(modifier = Modifier.height(18.dp))
            Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Unlike HomeCard, it has no onKeyEvent handler and does not report focus to the parent, so it is
 * activated only through clickable.
 */
@Composable
private fun ExitButton(
    modifier: Modifier = Modifier,
    onExit: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (focused) Color(0xCCD32F2F) else Color(0xAAB71C1C))
            .border(2.dp, Color.White, RoundedCornerShape(16.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable { onExit() }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text("Sair", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Same structure as ExitButton, with a blue palette and a different label. HomeScreen creates it
 * only when hasContinueItems is true.
 */
@Composable
private fun ContinueButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (focused) Color(0xCC1E88E5) else Color(0xAA1565C0))
            .border(2.dp, Color.White, RoundedCornerShape(16.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text("Continuar", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
