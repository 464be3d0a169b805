/*
 * Draws a profile card that can be moved to, expanded and edited with a D-pad or keyboard. It has
 * three modes: a compact tile, an expanded panel with Entrar, Editar nome and Excluir actions, and
 * a name editor with Limpar and Salvar. Selection, expansion, editing, the selected action and the
 * edited text all arrive as parameters, and every interaction goes back out through callbacks. The
 * card changes mode only when the caller changes isExpanded or isEditing in response. A
 * LaunchedEffect keyed on that state moves focus to the matching control, and key handlers turn
 * key releases into onCardClick or onSaveName.
 */
package com.solmedor.v4

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Apart from cardFocused, this composable keeps no state of its own. The editing controls are
 * drawn only when isExpanded is also true, because the editor is nested inside the expanded panel.
 */
@Composable
private fun ExpandableProfileCard(
    profile: AppProfile,
    isSelected: Boolean,
    isActive: Boolean,
    isExpanded: Boolean,
    isEditing: Boolean,
    selectedAction: ProfileCardAction,
    editValue: TextFieldValue,
    modifier: Modifier = Modifier,
    onCardClick: () -> Unit,
    onEnter: () -> Unit,
    onEditName: () -> Unit,
    onDelete: () -> Unit,
    onSaveName: () -> Unit,
    onClearName: () -> Unit,
    onEditValueChange: (TextFieldValue) -> Unit,
    onActionFocused: (ProfileCardAction) -> Unit
) {
    // This is true while the card or any of its children holds focus, since it reads hasFocus. It
    // is used only to decide how the border is drawn.
    var cardFocused by remember { mutableStateOf(false) }

    // There is one requester for each control that can receive focus. They are remembered so the
    // same instances survive recomposition and stay attached to the controls that the focus effect
    // targets.
    val enterFocusRequester = remember { FocusRequester() }
    val editFocusRequester = remember { FocusRequester() }
    val deleteFocusRequester = remember { FocusRequester() }
    val textFieldFocusRequester = remember { FocusRequester() }
    val clearFocusRequester = remember { FocusRequester() }
    val saveFocusRequester = remember { FocusRequester() }
    // This can be null. When it is, the ?. call below skips showing the software keyboard.
    val keyboardController = LocalSoftwareKeyboardController.current

    // ─ Focus management: foca a ação selecionada ao expandir ou editar ─
    LaunchedEffect(isExpanded, isEditing, selectedAction) {
        // Editing is checked before expansion because it is the deeper mode. Any action other than
        // CLEAR_NAME or SAVE_NAME, for example NAME_FIELD, puts focus in the text field.
        if (isEditing) {
            when (selectedAction) {
                ProfileCardAction.CLEAR_NAME -> clearFocusRequester.requestFocus()
                ProfileCardAction.SAVE_NAME -> saveFocusRequester.requestFocus()
                else -> textFieldFocusRequester.requestFocus()
            }
            // This runs on every pass of the effect while editing, including when focus moves to
            // Limpar or Salvar.
            keyboardController?.show()
        } else if (isExpanded) {
            // An action that belongs only to editing can still be selected after saving, for
            // example SAVE_NAME. In that case it falls through to else, and focus lands on Entrar.
            when (selectedAction) {
                ProfileCardAction.ENTER -> enterFocusRequester.requestFocus()
                ProfileCardAction.EDIT_NAME -> editFocusRequester.requestFocus()
                ProfileCardAction.DELETE -> deleteFocusRequester.requestFocus()
                else -> enterFocusRequester.requestFocus()
            }
        }
    }

    val cardWidth = 220.dp
    // Only the height changes with expansion: 190 dp collapsed, 340 dp expanded. The width stays
    // at 220 dp in both modes.
    val cardHeight = if (isExpanded) 340.dp else 190.dp
    val radius = 22.dp

    // Checks run in priority order, so an expanded card uses the expanded colour even when it is
    // also selected. Colours are ARGB, and each alpha byte is below FF, so the card is
    // translucent.
    val cardBg = when {
        isExpanded -> Color(0xCC1D3658)
        isSelected -> Color(0xB3223A5E)
        else -> Color(0xAA162235)
    }

    // Modifier order matters here. Clip comes before background so the fill follows the rounded
    // corners. The focus and key handlers sit before focusable so they see this node and its
    // children. Padding comes last, so it insets only the content and not the border.
    Box(
        modifier = modifier
            .width(cardWidth)
            .height(cardHeight)
            .clip(RoundedCornerShape(radius))
            .background(cardBg)
            .border(
                width = if (cardFocused || isSelected || isExpanded) 3.dp else 1.dp,
                color = if (cardFocused || isSelected || isExpanded) Color.White else Color(0x80D7E3FF),
                shape = RoundedCornerShape(radius)
            )
            .onFocusChanged { state ->
                cardFocused = state.hasFocus
            }
            .onKeyEvent { keyEvent ->
                val nativeEvent = keyEvent.nativeKeyEvent
                // Only key releases are handled, so one press produces at most one callback.
                // Key-down events return false and pass on to other handlers.
                if (nativeEvent.action != android.view.KeyEvent.ACTION_UP) {
                    return@onKeyEvent false
                }

                // D-pad center, Enter and numpad Enter all behave like a click on the collapsed
                // card.
                when (nativeEvent.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        // Once the card is expanded, the key is not consumed here, so the card
                        // does not fire onCardClick again while the action buttons are showing.
                        if (!isExpanded) {
                            onCardClick()
                            true
                        } else {
                            false
                        }
                    }

                    else -> false
                }
            }
            .focusable()
            .clickable { onCardClick() }
            .padding(horizontal = 14.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The name, the active badge and the expanded panel stack from the top and are centred
        // horizontally.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ─────────── NOME DO PERFIL ───────────
            Spacer(modifier = Modifier.height(6.dp))
            // Long names are cut to two lines with an ellipsis. The font grows from 20 sp to 22 sp
            // when the card is expanded.
            Text(
                text = profile.name,
                color = Color.White,
                fontSize = if (isExpanded) 22.sp else 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // ─────────── INDICADOR DE ATIVO ───────────
            if (isActive) {
                // The badge depends only on isActive, so a collapsed, unselected card can show it
                // too.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "ATIVO",
                    color = Color(0xFF39FF14),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // ─────────── PAINEL EXPANDIDO ───────────
            if (isExpanded) {
                // In this panel, editing replaces the three action buttons rather than adding to
                // them.
                Spacer(modifier = Modifier.height(18.dp))

                if (isEditing) {
                    // When the field gains focus it reports NAME_FIELD, keeping the caller's
                    // selectedAction in sync. The focus effect then sends focus back to this field
                    // through its else branch.
                    val editModifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(textFieldFocusRequester)
                        .onFocusChanged { state ->
                            if (state.hasFocus) onActionFocused(ProfileCardAction.NAME_FIELD)
                        }
                        .onKeyEvent { keyEvent ->
                            val nativeEvent = keyEvent.nativeKeyEvent
                            // As on the card, only key releases are acted on, so the save below
                            // fires once per press.
                            if (nativeEvent.action != android.view.KeyEvent.ACTION_UP) {
                                return@onKeyEvent false
                            }
                            when (nativeEvent.keyCode) {
                                // Back and Escape save the name instead of discarding it.
                                // Returning true consumes the key, so it does not propagate
                                // further from here.
                                android.view.KeyEvent.KEYCODE_BACK,
                                android.view.KeyEvent.KEYCODE_ESCAPE -> {
                                    onSaveName()
                                    true
                                }
                                // Enter saves in the same way as the IME actions wired below.
                                android.view.KeyEvent.KEYCODE_ENTER,
                                android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                    onSaveName()
                                    true
                                }
                                else -> false
                            }
                        }
                    // The field shows only what the caller holds in editValue, so typing has no
                    // visible effect until the caller passes the new value back. The IME action is
                    // Done, but every IME action calls onSaveName, so a keyboard that sends Go,
                    // Next, Search or Send still saves.
                    OutlinedTextField(
                        value = editValue,
                        onValueChange = onEditValueChange,
                        modifier = editModifier,
                        singleLine = true,
                        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                        label = { Text("Nome") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                onSaveName()
                            },
                            onGo = {
                                onSaveName()
                            },
                            onNext = {
                                onSaveName()
                            },
                            onSearch = {
                                onSaveName()
                            },
                            onSend = {
                                onSaveName()
                            }
                        )
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // Both buttons have weight 1f, so each takes half the row width, less the 10
                    // dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The button is highlighted when selectedAction is CLEAR_NAME. Focusing it
                        // reports that action back to the caller.
                        ProfileCardActionButton(
                            label = "Limpar",
                            focusRequester = clearFocusRequester,
                            selected = selectedAction == ProfileCardAction.CLEAR_NAME,
                            modifier = Modifier.weight(1f),
                            onFocus = { onActionFocused(ProfileCardAction.CLEAR_NAME) },
                            onClick = onClearName
                        )
                        // Salvar calls the same onSaveName as Enter, Back, Escape and the IME
                        // actions.
                        ProfileCardActionButton(
                            label = "Salvar",
                            focusRequester = saveFocusRequester,
                            selected = selectedAction == ProfileCardAction.SAVE_NAME,
                            modifier = Modifier.weight(1f),
                            onFocus = { onActionFocused(ProfileCardAction.SAVE_NAME) },
                            onClick = onSaveName
                        )
                    }
                } else {
                    // ───── Botão ENTRAR ─────
                    ProfileCardActionButton(
                        label = "Entrar",
                        focusRequester = enterFocusRequester,
                        selected = selectedAction == ProfileCardAction.ENTER,
                        onFocus = { onActionFocused(ProfileCardAction.ENTER) },
                        onClick = onEnter
                    )

                    // In the non-editing panel the buttons stack vertically with 10 dp gaps. Each
                    // one reports its own action on focus and is highlighted by comparison with
                    // selectedAction.
                    Spacer(modifier = Modifier.height(10.dp))

                    // ───── Botão EDITAR NOME ─────
                    ProfileCardActionButton(
                        label = "Editar nome",
                        focusRequester = editFocusRequester,
                        selected = selectedAction == ProfileCardAction.EDIT_NAME,
                        onFocus = { onActionFocused(ProfileCardAction.EDIT_NAME) },
                        onClick = onEditName
                    )

                    // Excluir only calls onDelete. Whatever happens after that, confirmation
                    // included, is up to the caller.
                    Spacer(modifier = Modifier.height(10.dp))

                    // ───── Botão EXCLUIR ─────
                    ProfileCardActionButton(
                        label = "Excluir",
                        focusRequester = deleteFocusRequester,
                        selected = selectedAction == ProfileCardAction.DELETE,
                        onFocus = { onActionFocused(ProfileCardAction.DELETE) },
                        onClick = onDelete
                    )
                }
            }
        }
    }
}
