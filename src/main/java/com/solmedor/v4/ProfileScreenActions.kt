/*
 * Creates the Compose state holders for a profile list screen and the callbacks that move them
 * between browsing, editing, deleting and creating profiles. Every callback takes the state
 * objects it changes as parameters, so the caller owns one shared set of holders and passes the
 * same instances to each handler. Changes to the profile list are written to the Compose state
 * first and then saved through ProfileStorage. The stored active profile changes only on confirm
 * or delete. Editing a profile uses three holders together: editingProfileId marks the card in
 * edit mode, nameField holds the draft name, and selectedAction starts at CLEAR_NAME.
 */
package com.solmedor.v4

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import java.util.UUID

// State holders for the profile screen and the callbacks that handle selecting, editing,
// deleting and creating profiles.

private fun initialSelectedProfileState(
    context: Context,
    profiles: MutableState<List<AppProfile>>
): MutableState<String?> {
    // A stored active id wins; otherwise the first profile is selected, and with an empty list the
    // selection starts as null.
    val activeId = ProfileStorage.getActiveProfileId(context)
    val selectedId = activeId ?: profiles.value.firstOrNull()?.id
    return mutableStateOf(selectedId)
}

private fun expandedProfileIdState(): MutableState<String?> {
    return mutableStateOf(null)
}

private fun editingProfileIdState(): MutableState<String?> {
    return mutableStateOf(null)
}

private fun selectedActionState(): MutableState<ProfileCardAction> {
    return mutableStateOf(ProfileCardAction.ENTER)
}

private fun nameFieldState(): MutableState<TextFieldValue> {
    return mutableStateOf(TextFieldValue(""))
}

private fun onProfileRowClick(
    profile: AppProfile,
    keyboardController: SoftwareKeyboardController?,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>
) {
    // A row click opens that card in browse mode and ends any edit in progress, so a draft name on
    // another card is dropped without being saved.
    selectedProfileId.value = profile.id
    expandedProfileId.value = profile.id
    editingProfileId.value = null
    selectedAction.value = ProfileCardAction.ENTER
    keyboardController?.hide()
}

internal fun onProfileConfirmed(
    context: Context,
    profile: AppProfile,
    onProfileSelected: (String) -> Unit
) {
    // The choice is saved as the active profile before the caller is told, so the stored id
    // already matches when onProfileSelected runs.
    ProfileStorage.setActiveProfileId(context, profile.id)
    onProfileSelected(profile.id)
}

private fun onProfileEdit(
    profile: AppProfile,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>,
    nameField: MutableState<TextFieldValue>
) {
    selectedProfileId.value = profile.id
    expandedProfileId.value = profile.id
    editingProfileId.value = profile.id
    // The draft starts as the current name, and the action is set to CLEAR_NAME, the same value
    // onNameClear leaves it at.
    selectedAction.value = ProfileCardAction.CLEAR_NAME
    nameField.value = TextFieldValue(profile.name)
}

private fun onProfileDelete(
    context: Context,
    profile: AppProfile,
    keyboardController: SoftwareKeyboardController?,
    profiles: MutableState<List<AppProfile>>,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>
) {
    // filterNot drops the profile by id, and the shortened list is saved right away.
    val updated = profiles.value.filterNot { it.id == profile.id }.toMutableList()
    profiles.value = updated
    ProfileStorage.saveProfiles(context, updated)

    // The active id changes only when the deleted profile was the active one. For example,
    // deleting active A from [A, B] makes B active, and deleting the last profile stores null.
    if (ProfileStorage.getActiveProfileId(context) == profile.id) {
        ProfileStorage.setActiveProfileId(context, updated.firstOrNull()?.id)
    }

    // After any delete, the selection moves to the first remaining profile, not to a neighbour of
    // the deleted one.
    selectedProfileId.value = updated.firstOrNull()?.id
    expandedProfileId.value = null
    editingProfileId.value = null
    selectedAction.value = ProfileCardAction.ENTER
    keyboardController?.hide()
}

private fun onNameConfirm(
    keyboardController: SoftwareKeyboardController?,
    profile: AppProfile,
    context: Context,
    nameField: MutableState<TextFieldValue>,
    editingProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>,
    profiles: MutableState<List<AppProfile>>
) {
    // Input that is blank after trimming, such as "   ", leaves edit mode without saving, so the
    // old name stays.
    val trimmedName = nameField.value.text.trim()

    if (trimmedName.isBlank()) {
        keyboardController?.hide()
        editingProfileId.value = null
        expandedProfileId.value = profile.id
        selectedAction.value = ProfileCardAction.ENTER
        return
    }

    // Only the matching profile gets a copy with the trimmed name; the other entries keep the same
    // objects.
    profiles.value = profiles.value.map { current ->
        if (current.id == profile.id) current.copy(name = trimmedName) else current
    }.toMutableList()

    ProfileStorage.saveProfiles(context, profiles.value)
    editingProfileId.value = null
    expandedProfileId.value = profile.id
    selectedAction.value = ProfileCardAction.ENTER
    keyboardController?.hide()
}

private fun onNameClear(
    nameField: MutableState<TextFieldValue>,
    selectedAction: MutableState<ProfileCardAction>
) {
    nameField.value = TextFieldValue("")
    selectedAction.value = ProfileCardAction.CLEAR_NAME
}

private fun onNameFieldChange(nameField: MutableState<TextFieldValue>, value: TextFieldValue) {
    nameField.value = value
}

private fun onActionChange(selectedAction: MutableState<ProfileCardAction>, action: ProfileCardAction) {
    selectedAction.value = action
}

private fun onProfileCreate(
    context: Context,
    profiles: MutableState<List<AppProfile>>,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>,
    nameField: MutableState<TextFieldValue>
) {
    // The default name counts from the list size, so with two profiles the new one is "Perfil 3";
    // the id comes from a random UUID.
    val newProfile = AppProfile(
        id = UUID.randomUUID().toString(),
        name = "Perfil ${profiles.value.size + 1}"
    )

    // The new profile goes at the end and is saved before it opens in edit mode, so it is kept
    // even if the user never renames it.
    profiles.value = (profiles.value + newProfile).toMutableList()
    ProfileStorage.saveProfiles(context, profiles.value)
    selectedProfileId.value = newProfile.id
    expandedProfileId.value = newProfile.id
    editingProfileId.value = newProfile.id
    selectedAction.value = ProfileCardAction.CLEAR_NAME
    nameField.value = TextFieldValue(newProfile.name)
}

private fun onCloseCreate(
    keyboardController: SoftwareKeyboardController?,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>
) {
    // "__new__" is the selection id of the add-profile entry
    selectedProfileId.value = "__new__"
    // Closing the add entry collapses every card and cancels editing, without touching the profile
    // list or storage.
    expandedProfileId.value = null
    editingProfileId.value = null
    keyboardController?.hide()
}

/**
 * onShowInfo and onHideInfo only switch the flag they are given, which decides whether the info
 * content is shown.
 */
private fun onShowInfo(showInfo: MutableState<Boolean>) {
    showInfo.value = true
}

private fun onHideInfo(showInfo: MutableState<Boolean>) {
    showInfo.value = false
}
