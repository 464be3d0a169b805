/*
 * Shows a TV-style profile picker that lists stored profiles as cards and lets the user enter,
 * rename, delete or add them with a remote's centre key, touch or clicks. ProfilesScreen owns all
 * selection and edit state and passes it down to ProfileCard and AddProfileCard, which only draw
 * it and report events back through callbacks. Every change goes through ProfileStorage and is
 * followed by reloading the list, so the on-screen cards always reflect what storage returns. An
 * INFO button opens an overlay with the device code, licence status and expiry passed in by the
 * caller.
 */
package com.solmedor.v4

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Upper bound on stored profiles, checked only through canAdd; the subtitle text states the same
 * limit in words, so both must change together.
 */
private const val MAX_PROFILES = 5

/**
 * Screen entry point; onProfileSelected is handed to onProfileConfirmed when the user picks ENTRAR
 * on a card, while deviceCode, licenseStatus and expiresAt are used only by the info overlay.
 */
@Composable
fun ProfilesScreen(
    deviceCode: String,
    licenseStatus: String,
    expiresAt: String,
    onProfileSelected: (String) -> Unit
) {
    // Every ProfileStorage call below needs this context.
    val context = LocalContext.current
    // May be null when no software keyboard controller is available, which is why each use is a
    // safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    
    // Held with remember, not rememberSaveable, so the list is read from storage again after
    // recreation; every write below reassigns it from loadProfiles so the cards show the new
    // state.
    var profiles by remember { mutableStateOf(ProfileStorage.loadProfiles(context)) }
    // Prefers the stored active profile when it is still in the list, then the first profile, then
    // null when there are none.
    var selectedId by rememberSaveable { mutableStateOf(profiles.firstOrNull { it.id == ProfileStorage.getActiveProfileId(context) }?.id ?: profiles.firstOrNull()?.id) }
    
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedAction by rememberSaveable { mutableStateOf(ProfileCardAction.ENTER) }
    // TextFieldValue.Saver keeps both the draft text and its cursor position across recreation.
    var draftName by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // Not saveable, so the overlay starts closed after recreation.
    var showInfo by remember { mutableStateOf(false) }

    // Runs once on first composition; exactly one card carries focusRequester, the first profile
    // card or, with no profiles, the add card, which is always shown then because 0 is below the
    // limit.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Drop ids that no longer point at an existing profile.
    LaunchedEffect(selectedId, profiles) {
        // A null selection is left alone, so FECHAR on the add card keeps nothing selected; only
        // an id missing from the reloaded list falls back to the first profile.
        if (selectedId != null && profiles.none { it.id == selectedId }) {
            selectedId = profiles.firstOrNull()?.id
        }
        // Saved ids can outlive their profiles after recreation, because profiles is reloaded
        // while these ids are restored.
        if (expandedId != null && profiles.none { it.id == expandedId }) expandedId = null
        if (editingId != null && profiles.none { it.id == editingId }) editingId = null
    }

    // With 5 profiles the add card is hidden; with 4 it still shows.
    val canAdd = profiles.size < MAX_PROFILES

    // Children stack in order: background image, dim layer, card column, INFO button, then the
    // overlay drawn above everything when open.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.bg_noite),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Semi-transparent layer that darkens the background image so white text stays readable.
        Box(modifier = Modifier.fillMaxSize().background(Color(0xAA070B12)))

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 42.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(90.dp))
            Text("PERFIS", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Escolha ou edite até 5 perfis", color = Color(0xFFD7E3FF), fontSize = 17.sp)
            Spacer(Modifier.height(34.dp))

            // Fixed 360 dp row leaves room for the 330 dp cards; cards are centred as a group.
            Row(
                modifier = Modifier.fillMaxWidth().height(360.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Every callback closes over this card's profile, so each card acts only on its
                // own id.
                profiles.forEachIndexed { index, profile ->
                    val isSelected = selectedId == profile.id
                    val isActive = profile.id == ProfileStorage.getActiveProfileId(context)
                    // Selecting collapses any open editor; editing opens the name field with the
                    // cursor placed after the last character.
                    ProfileCard(
                        profile = profile,
                        isSelected = isSelected,
                        isActive = isActive,
                        isExpanded = expandedId == profile.id,
                        isEditing = editingId == profile.id,
                        action = selectedAction,
                        value = if (editingId == profile.id) draftName else TextFieldValue(profile.name),
                        modifier = if (profiles.isNotEmpty() && index == 0) Modifier.focusRequester(focusRequester) else Modifier,
                        onSelect = {
                            selectedId = profile.id
                            expandedId = null; editingId = null; selectedAction = ProfileCardAction.ENTER
                            keyboard?.hide()
                        },
                        onConfirm = { onProfileConfirmed(context, profile, onProfileSelected) },
                        onEdit = {
                            selectedId = profile.id; expandedId = profile.id; editingId = profile.id
                            selectedAction = ProfileCardAction.ENTER
                            draftName = TextFieldValue(profile.name, selection = TextRange(profile.name.length))
                        },
                        onAction = {
                            if (profile.id == ProfileStorage.getActiveProfileId(context)) ProfileStorage.clearActiveProfile(context)
                            ProfileStorage.deleteProfile(context, profile.id)
                            profiles = ProfileStorage.loadProfiles(context)
                            selectedId = profiles.firstOrNull()?.id; expandedId = null; editingId = null
                            selectedAction = ProfileCardAction.ENTER
                            keyboard?.hide()
                        },
                        onSubmit = {
                            val clean = draftName.text.trim()
                            if (clean.isNotEmpty() && clean != profile.name) {
                                // Reached only with a trimmed, non-empty name that differs from
                                // the stored one, e.g. draft "Ana Maria" for stored "Ana".
                                ProfileStorage.updateProfileName(context, profile.id, clean)
                                profiles = ProfileStorage.loadProfiles(context)
                                keyboard?.hide()
                            } else {
                                // Covers blank drafts and unchanged names: "  Ana  " for stored
                                // "Ana" trims to "Ana", so nothing is written and the editor
                                // closes.
                                expandedId = null; editingId = null; selectedAction = ProfileCardAction.ENTER
                                draftName = TextFieldValue("")
                            }
                        },
                        onNameReset = { draftName = TextFieldValue(""); selectedAction = ProfileCardAction.ENTER },
                        onNameChange = { draftName = it },
                        onActionChange = { selectedAction = it }
                    )
                    // Spacing goes after every card that has something to its right: with 3
                    // profiles all 3 get one before the add card, with 5 only the first 4.
                    if (index < profiles.lastIndex || canAdd) Spacer(Modifier.width(18.dp))
                }
                if (canAdd) {
                    // Adding writes a profile named by getNextProfileName, reloads, then opens the
                    // new card straight into edit mode with its generated name ready to change.
                    AddProfileCard(
                        modifier = if (profiles.isEmpty()) Modifier.focusRequester(focusRequester) else Modifier,
                        isSelected = selectedId == "__new__",
                        onAdd = {
                            val name = ProfileStorage.getNextProfileName(profiles)
                            val created = ProfileStorage.addProfile(context, name, 0)
                            profiles = ProfileStorage.loadProfiles(context)
                            selectedId = created.id; expandedId = created.id; editingId = created.id
                            selectedAction = ProfileCardAction.ENTER
                            draftName = TextFieldValue(created.name, selection = TextRange(created.name.length))
                        },
                        onClose = {
                            selectedId = null; expandedId = null; editingId = null
                            keyboard?.hide()
                        }
                    )
                }
            }
            // Separates the card row from the active-profile line.
            Spacer(Modifier.height(18.dp))
            // Read from storage on each recomposition of this column, so the label updates after
            // any state change that recomposes it.
            val activeProfile = ProfileStorage.getActiveProfile(context)
            Text(text = if (activeProfile != null) "Perfil ativo atual: ${activeProfile.name}" else "Nenhum perfil ativo ainda", color = Color(0xFFE8F0FF), fontSize = 14.sp)
        }

        // Pads the INFO button in from the bottom-right corner.
        Box(modifier = Modifier.fillMaxSize().padding(22.dp), contentAlignment = Alignment.BottomEnd) {
            // Clicking only opens the overlay; closing is handled by the overlay itself.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xCC101720))
                    .border(2.dp, Color.White, RoundedCornerShape(14.dp))
                    .clickable { showInfo = true }
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                Text("INFO", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The full-screen dim layer is clickable, so a click on it dismisses the panel.
        if (showInfo) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xAA000000)).clickable { showInfo = false },
                contentAlignment = Alignment.Center
            ) {
                // The panel takes 72% of the screen width.
                Column(
                    modifier = Modifier.fillMaxWidth(0.72f).clip(RoundedCornerShape(22.dp)).background(Color(0xFF101720))
                        .border(2.dp, Color.White, RoundedCornerShape(22.dp)).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("MEDIA HUB", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(24.dp))
                    Text("CÓDIGO", color = Color(0xFFB8CAE3), fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // A blank code shows a waiting label instead of an empty line.
                    Text(if (deviceCode.isBlank()) "AGUARDANDO..." else deviceCode, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(22.dp))
                    Text("STATUS", color = Color(0xFFB8CAE3), fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    // Shown as passed in, with no blank fallback unlike the code and expiry
                    // fields.
                    Text(licenseStatus, color = Color(0xFF39FF14), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(22.dp))
                    Text("EXPIRA EM", color = Color(0xFFB8CAE3), fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    // A blank expiry shows "--".
                    Text(if (expiresAt.isBlank()) "--" else expiresAt, color = Color.White, fontSize = 18.sp)
                    Spacer(Modifier.height(24.dp))
                    Text("CONTROLE POR VOZ", color = Color(0xFF4FC3F7), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("Veja o vídeo com os comandos em:", color = Color(0xFFB8CAE3), fontSize = 15.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("mediahub.example", color = Color(0xFFFFD54F), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(20.dp))
                    Text("OK para fechar", color = Color(0xFFB8CAE3), fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Draws one profile as an avatar circle with initials, a name box that becomes a text field while
 * editing, and an option menu when selected; it holds no state of its own apart from focus
 * requesters.
 */
@Composable
private fun ProfileCard(
    profile: AppProfile,
    isSelected: Boolean,
    isActive: Boolean,
    isExpanded: Boolean,
    isEditing: Boolean,
    action: ProfileCardAction,
    value: TextFieldValue,
    modifier: Modifier,
    onSelect: () -> Unit,
    onConfirm: () -> Unit,
    onEdit: () -> Unit,
    onAction: () -> Unit,
    onSubmit: () -> Unit,
    onNameReset: () -> Unit,
    onNameChange: (TextFieldValue) -> Unit,
    onActionChange: (ProfileCardAction) -> Unit
) {
    // Keyed on profile.id so a card that starts showing another profile gets fresh requesters.
    val avatarFocus = remember(profile.id) { FocusRequester() }
    val nameFocus = remember(profile.id) { FocusRequester() }
    val shape = RoundedCornerShape(22.dp)
    // Selection wins over expansion when both are true, so a card being edited is drawn in the
    // selected colours.
    val bg = when { isSelected -> Color(0xFF060D18); isExpanded -> Color(0xFF091423); else -> Color(0xFF070D18) }
    val border = when { isSelected -> Color(0xFF60D8F7); isExpanded -> Color(0xFFFFA62E); else -> Color.White.copy(alpha = 0.8f) }

    // Runs whenever isEditing changes but only acts on true, moving focus into the name field so
    // typing starts at once.
    LaunchedEffect(isEditing) { if (isEditing) { nameFocus.requestFocus() } }

    // Fixed card size matches AddProfileCard so the row stays aligned.
    Column(modifier = modifier.width(170.dp).height(330.dp).clip(shape), horizontalAlignment = Alignment.CenterHorizontally) {
        // The remote's centre key selects the card just as a click does, then captureFocus holds
        // focus on the avatar.
        Box(
            modifier = Modifier.size(150.dp).focusRequester(avatarFocus)
                .onKeyEvent { event -> if (event.key == Key.DirectionCenter) { onSelect(); avatarFocus.captureFocus(); true } else false }
                .clip(CircleShape).background(Color(0xFF111820))
                .border(if (isSelected) 4.dp else 2.dp, border, CircleShape).clickable { onSelect() },
            contentAlignment = Alignment.Center
        ) { Text(profileInitials(profile.name), color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Bold) }

        Spacer(Modifier.height(16.dp))
        // Name area with a fixed 126 dp height, so editing and display modes occupy the same
        // space.
        Box(modifier = Modifier.fillMaxWidth().height(126.dp).clip(shape).background(bg).border(2.dp, border, shape).padding(10.dp), contentAlignment = Alignment.TopCenter) {
            Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                if (isEditing) {
                    // Centre submits the draft; Back or Up clears the draft through onNameReset
                    // and moves focus back to the avatar, and both keys are consumed.
                    BasicTextField(
                        value = value, onValueChange = onNameChange, singleLine = true,
                        textStyle = NumpadFonts.mono(color = Color.White, fontSize = 17.sp, letterSpacingSp = 0f),
                        cursorBrush = SolidColor(Color(0xFF60D8F7)),
                        modifier = Modifier.fillMaxWidth().height(44.dp).focusRequester(nameFocus)
                            .onKeyEvent { event ->
                                if (event.key == Key.DirectionCenter) { onSubmit(); nameFocus.captureFocus(); true }
                                else if (event.key == Key.Back || event.key == Key.DirectionUp) { onNameReset(); avatarFocus.requestFocus(); true }
                                else false
                            },
                        decorationBox = { inner ->
                            Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).background(Color(0xDD0A1422)).border(2.dp, Color(0xFFFFA62E), RoundedCornerShape(16.dp)).padding(horizontal = 10.dp), contentAlignment = Alignment.Center) { inner() }
                        }
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("Digite o nome", color = Color.White, fontSize = 14.sp)
                } else {
                    Text(profile.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Spacer(Modifier.height(6.dp)); Text("Perfil", color = Color(0xFFBFE2FF), fontSize = 13.sp)
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // Menu appears only for the selected card outside edit mode, mapping ENTRAR, EDITAR and
        // EXCLUIR to confirm, edit and delete.
        if (isSelected && !isEditing) CardListMenu(listOf(CardListOption("ENTRAR", onConfirm), CardListOption("EDITAR", onEdit), CardListOption("EXCLUIR", onAction, Color(0xFFFF6B6B))))
    }
}

/**
 * Trailing card that creates a profile; it reads no profile data and only reports add and close
 * events.
 */
@Composable
private fun AddProfileCard(modifier: Modifier, isSelected: Boolean, onAdd: () -> Unit, onClose: () -> Unit) {
    // Local requester used only to hold focus after the centre key triggers an add.
    val addFocus = remember { FocusRequester() }
    // Same 170 by 330 dp footprint as ProfileCard.
    Column(modifier = modifier.width(170.dp).height(330.dp).clip(RoundedCornerShape(22.dp)), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(150.dp).focusRequester(addFocus)
                .onKeyEvent { event -> if (event.key == Key.DirectionCenter) { onAdd(); addFocus.captureFocus(); true } else false }
                .clip(RoundedCornerShape(22.dp)).background(Color(0xFF111820))
                .border(if (isSelected) 4.dp else 2.dp, if (isSelected) Color(0xFF60D8F7) else Color.White.copy(alpha = 0.8f), RoundedCornerShape(22.dp)).clickable { onAdd() },
            contentAlignment = Alignment.Center
        ) { Text("+", color = Color.White, fontSize = 64.sp, fontWeight = FontWeight.Bold) }
        // Same gap as ProfileCard so the lower boxes line up.
        Spacer(Modifier.height(16.dp))
        // Border follows isSelected like the avatar box above.
        Box(modifier = Modifier.fillMaxWidth().height(126.dp).clip(RoundedCornerShape(22.dp)).background(Color(0xFF070D18)).border(2.dp, if (isSelected) Color(0xFF60D8F7) else Color.White.copy(alpha = 0.8f), RoundedCornerShape(22.dp)).padding(10.dp), contentAlignment = Alignment.Center) {
            Text("Adicionar", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Menu shows only when isSelected is true.
        if (isSelected) CardListMenu(listOf(CardListOption("ADICIONAR", onAdd), CardListOption("FECHAR", onClose, Color.White)))
    }
}

/** Up to two initials of the profile name, e.g. "Perfil 2" gives "P2". */
internal fun profileInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }.uppercase().ifBlank { "?" }

/**
 * Builds a monospace TextStyle, converting the plain float letter spacing to sp units.
 */
internal object NumpadFonts {
    fun mono(color: Color, fontSize: TextUnit, letterSpacingSp: Float): TextStyle =
        TextStyle(color = color, fontSize = fontSize, fontFamily = FontFamily.Monospace, letterSpacing = letterSpacingSp.sp)
}

/**
 * Options without an explicit colour use the default, which ADICIONAR and the first two
 * ProfileCard options rely on.
 */
internal data class CardListOption(val label: String, val onClick: () -> Unit, val color: Color = Color(0xFF60D8F7))

/** A row of small focusable options under a card; the focused one is filled with its colour. */
@Composable
internal fun CardListMenu(options: List<CardListOption>) {
    /**
     * Options share the card width with 4 dp gaps between them.
     */
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { option ->
            var focused by remember { mutableStateOf(false) }
            // weight(1f) gives each option an equal share, e.g. three options each take a third of
            // the width left after two gaps.
            Box(
                modifier = Modifier.weight(1f).height(24.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (focused) option.color else Color(0xCC101720))
                    .border(1.dp, option.color, RoundedCornerShape(8.dp))
                    .onFocusChanged { focused = it.isFocused }
                    .clickable { option.onClick() },
                contentAlignment = Alignment.Center
            ) {
                // Text colour flips to dark when the background fills with the option colour,
                // keeping the label readable.
                Text(option.label, color = if (focused) Color(0xFF070D18) else Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}
