/*
 * Draws a labelled action button for key-driven navigation, where focus moves between buttons via
 * their focus requesters. The focus callback keeps a remembered flag in step with real focus. That
 * flag, or the caller's selected flag, switches the button to its highlighted fill and thick white
 * border. Confirm keys on release, as well as a normal click, call onClick, and gaining focus also
 * calls onFocus.
 */
package com.solmedor.v4

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A focusable, clickable button whose colours and border change with focus and
// selection, and which runs its click action on confirm keys.
@Composable
internal fun ProfileCardActionButton(
    label: String,
    focusRequester: FocusRequester,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    // Set only by onActionFocusChanged and kept apart from selected, so the highlight shows when
    // either the button holds focus or the caller marks it selected.
    val focused = remember { mutableStateOf(false) }
    // Only an exact match of this label gets the green highlight; any other text, including other
    // casing, gets the blue one.
    val primary = label == "Entrar"
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (focused.value || selected) {
                    Color(if (primary) 0xFF00C853 else 0xFF4DA3FF)
                } else {
                    // Fill used when the button is neither focused nor selected.
                    Color(0xAA0F1826)
                }
            )
            .border(
                if (focused.value || selected) 3.dp else 1.dp,
                if (focused.value || selected) Color.White else Color(0x80334760),
                RoundedCornerShape(14.dp)
            )
            .focusRequester(focusRequester)
            .onFocusChanged { state ->
                onActionFocusChanged(onFocus, focused, state)
            }
            .onKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent
                // Down events, including repeats from a held key, pass through unhandled, so one
                // press fires onClick once, on release.
                if (nativeEvent.action != KeyEvent.ACTION_UP) {
                    return@onKeyEvent false
                }
                when (nativeEvent.keyCode) {
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        onClick()
                        // Consuming the release stops the same key from also being handled further
                        // up.
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .clickable { onClick() }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Copies isFocused on every change, so losing focus clears the highlight, while onFocused runs
 * only when focus is gained.
 */
private fun onActionFocusChanged(
    onFocused: () -> Unit,
    focusedState: MutableState<Boolean>,
    focusState: FocusState
) {
    focusedState.value = focusState.isFocused
    if (focusState.isFocused) {
        onFocused()
    }
}
