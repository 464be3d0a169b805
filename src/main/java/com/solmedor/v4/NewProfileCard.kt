/*
 * Draws a fixed-size square tile labelled "+ Novo" that can be activated by a click or, when it
 * holds focus, by releasing the D-pad center or Enter key. The border is white and 3dp wide when
 * the tile is focused or the caller passes isSelected, and translucent and 1dp otherwise. Focus
 * changes update local state and notify the caller only when focus is gained.
 */
package com.solmedor.v4

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun NewProfileCard(
    modifier: Modifier = Modifier,
    isSelected: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit
) {
    // Tracks this tile's own focus and is kept separate from isSelected so either one can
    // highlight the border.
    var focused by remember { mutableStateOf(false) }

    val borderColor = if (focused || isSelected) {
        Color.White
    } else {
        Color(0x80D7E3FF)
    }
    val borderWidth = if (focused || isSelected) 3.dp else 1.dp

    // Remembered per onFocused instance, so the lambda is rebuilt only when the caller passes a
    // new callback.
    val onFocusChanged = remember(onFocused) {
        { state: FocusState ->
            focused = state.isFocused
            if (state.isFocused) onFocused()
            // The explicit Unit makes the lambda's inferred type return Unit, which onFocusChanged
            // expects.
            Unit
        }
    }
    // Activate on release of the D-pad center or Enter keys.
    val onKeyEvent = remember(onClick) {
        { event: KeyEvent ->
            val native = event.nativeKeyEvent
            // Only key-up counts, so holding the key fires once; key-down events return false and
            // pass on.
            if (
                native.action == NativeKeyEvent.ACTION_UP &&
                (
                    native.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER ||
                    native.keyCode == NativeKeyEvent.KEYCODE_ENTER ||
                    native.keyCode == NativeKeyEvent.KEYCODE_NUMPAD_ENTER
                )
            ) {
                onClick()
                // Returning true consumes the key event so no later handler acts on it again.
                true
            } else {
                false
            }
        }
    }

    // onFocusChanged sits before focusable so it sees this tile's focus; clip precedes background
    // so the fill gets rounded corners.
    Box(
        modifier = modifier
            .width(190.dp)
            .height(190.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xAA101C2D))
            .border(borderWidth, borderColor, RoundedCornerShape(22.dp))
            .onFocusChanged(onFocusChanged)
            .onKeyEvent(onKeyEvent)
            .focusable()
            .clickable { onClick() }
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "+ Novo",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
