package com.solmedor.v4

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import java.util.UUID

// State accessors for the profile screen and the callbacks that handle selecting, editing,
// deleting and creating profiles.

private fun getProfiles(profiles: MutableState<List<AppProfile>>): List<AppProfile> {
    return profiles.value
}

private fun setProfiles(profiles: MutableState<List<AppProfile>>, value: List<AppProfile>): Unit {
    profiles.value = value
}

private fun getSelectedProfileId(selectedProfileId: MutableState<String?>): String? {
    return selectedProfileId.value
}

private fun setSelectedProfileId(selectedProfileId: MutableState<String?>, value: String?): Unit {
    selectedProfileId.value = value
}

private fun initialSelectedProfileState(
    context: android.content.Context,
    profiles: MutableState<List<AppProfile>>
): MutableState<String?> {
    val activeId = ProfileStorage.getActiveProfileId(context)
    // A stored active id wins over list order. Without one, the first profile is selected, or
    // nothing when the list is empty.
    val selectedId = activeId ?: getProfiles(profiles).firstOrNull()?.id
    return mutableStateOf(selectedId)
}

private fun expandedProfileIdState(): MutableState<String?> {
    return mutableStateOf(null)
}

private fun getExpandedProfileId(expandedProfileId: MutableState<String?>): String? {
    return expandedProfileId.value
}

private fun setExpandedProfileId(expandedProfileId: MutableState<String?>, value: String?): Unit {
    expandedProfileId.value = value
}

private fun editingProfileIdState(): MutableState<String?> {
    return mutableStateOf(null)
}

private fun getEditingProfileId(editingProfileId: MutableState<String?>): String? {
    return editingProfileId.value
}

private fun setEditingProfileId(editingProfileId: MutableState<String?>, value: String?): Unit {
    editingProfileId.value = value
}

private fun selectedActionState(): MutableState<ProfileCardAction> {
    return mutableStateOf(ProfileCardAction.ENTER)
}

private fun getSelectedAction(selectedAction: MutableState<ProfileCardAction>): ProfileCardAction {
    return selectedAction.value
}

private fun setSelectedAction(selectedAction: MutableState<ProfileCardAction>, value: ProfileCardAction): Unit {
    selectedAction.value = value
}

private fun nameFieldState(): MutableState<TextFieldValue> {
    return mutableStateOf(TextFieldValue(""))
}

private fun getNameField(nameField: MutableState<TextFieldValue>): TextFieldValue {
    return nameField.value
}

private fun setNameField(nameField: MutableState<TextFieldValue>, value: TextFieldValue): Unit {
    nameField.value = value
}

private fun getShowInfo(showInfo: MutableState<Boolean>): Boolean {
    return showInfo.value
}

private fun setShowInfo(showInfo: MutableState<Boolean>, value: Boolean): Unit {
    showInfo.value = value
}

private fun onProfileRowClick(
    profile: AppProfile,
    keyboardController: SoftwareKeyboardController?,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>
): Unit {
    setSelectedProfileId(selectedProfileId, profile.id)
    setExpandedProfileId(expandedProfileId, profile.id)
    // Clicking a row always leaves edit mode, so the keyboard is hidden below.
    setEditingProfileId(editingProfileId, null)
    setSelectedAction(selectedAction, ProfileCardAction.ENTER)
    keyboardController?.hide()
}

internal fun onProfileConfirmed(
    context: android.content.Context,
    profile: AppProfile,
    onProfileSelected: (String) -> Unit
): Unit {
    // The active id is written to storage before the caller is notified, so the callback sees the
    // new value.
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
): Unit {
    setSelectedProfileId(selectedProfileId, profile.id)
    setExpandedProfileId(expandedProfileId, profile.id)
    setEditingProfileId(editingProfileId, profile.id)
    // Edit mode starts with the clear-name action selected instead of ENTER.
    setSelectedAction(selectedAction, ProfileCardAction.CLEAR_NAME)
    setNameField(nameField, TextFieldValue(profile.name))
}

private fun onProfileDelete(
    context: android.content.Context,
    profile: AppProfile,
    keyboardController: SoftwareKeyboardController?,
    profiles: MutableState<List<AppProfile>>,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>
): Unit {
    // Persist the shortened list before checking the stored active id, so storage never keeps the
    // removed profile.
    val updated = getProfiles(profiles).filterNot { it.id == profile.id }.toMutableList()
    setProfiles(profiles, updated)
    ProfileStorage.saveProfiles(context, updated)

    // If the deleted profile was active, the first remaining profile becomes active. When none
    // remain, the active id is cleared to null.
    if (ProfileStorage.getActiveProfileId(context) == profile.id) {
        ProfileStorage.setActiveProfileId(context, updated.firstOrNull()?.id)
    }

    // Selection always moves to the first remaining profile, even when a different profile was
    // deleted. It becomes null if the list is now empty.
    setSelectedProfileId(selectedProfileId, updated.firstOrNull()?.id)
    setExpandedProfileId(expandedProfileId, null)
    setEditingProfileId(editingProfileId, null)
    setSelectedAction(selectedAction, ProfileCardAction.ENTER)
    keyboardController?.hide()
}

private fun onNameConfirm(
    keyboardController: SoftwareKeyboardController?,
    profile: AppProfile,
    context: android.content.Context,
    nameField: MutableState<TextFieldValue>,
    editingProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>,
    profiles: MutableState<List<AppProfile>>
): Unit {
    // Surrounding spaces are dropped, so "  Kids  " is saved as "Kids".
    val trimmedName = getNameField(nameField).text.trim()

    // A blank or whitespace-only entry leaves the stored name unchanged and skips the save, but
    // still closes the editor.
    if (trimmedName.isBlank()) {
        keyboardController?.hide()
        setEditingProfileId(editingProfileId, null)
        // The card stays expanded on the same profile after leaving edit mode.
        setExpandedProfileId(expandedProfileId, profile.id)
        setSelectedAction(selectedAction, ProfileCardAction.ENTER)
        return
    }

    setProfiles(
        profiles,
        getProfiles(profiles).map { current ->
            if (current.id == profile.id) current.copy(name = trimmedName) else current
        }.toMutableList()
    )

    ProfileStorage.saveProfiles(context, getProfiles(profiles))
    setEditingProfileId(editingProfileId, null)
    setExpandedProfileId(expandedProfileId, profile.id)
    setSelectedAction(selectedAction, ProfileCardAction.ENTER)
    keyboardController?.hide()
}

private fun onNameClear(
    nameField: MutableState<TextFieldValue>,
    selectedAction: MutableState<ProfileCardAction>
): Unit {
    setNameField(nameField, TextFieldValue(""))
    setSelectedAction(selectedAction, ProfileCardAction.CLEAR_NAME)
}

private fun onNameFieldChange(nameField: MutableState<TextFieldValue>, value: TextFieldValue): Unit {
    setNameField(nameField, value)
}

private fun onActionChange(selectedAction: MutableState<ProfileCardAction>, action: ProfileCardAction): Unit {
    setSelectedAction(selectedAction, action)
}

private fun onProfileCreate(
    context: android.content.Context,
    profiles: MutableState<List<AppProfile>>,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    selectedAction: MutableState<ProfileCardAction>,
    nameField: MutableState<TextFieldValue>
): Unit {
    // The default name comes from the current count. With two profiles the new one is "Perfil 3".
    // Names can repeat after deletions; only the random UUID id is unique.
    val newProfile = AppProfile(
        id = UUID.randomUUID().toString(),
        name = "Perfil ${getProfiles(profiles).size + 1}"
    )

    // The new profile is appended and saved at once, before any rename. It is then opened in edit
    // mode with its default name in the field.
    setProfiles(profiles, (getProfiles(profiles) + newProfile).toMutableList())
    ProfileStorage.saveProfiles(context, getProfiles(profiles))
    setSelectedProfileId(selectedProfileId, newProfile.id)
    setExpandedProfileId(expandedProfileId, newProfile.id)
    setEditingProfileId(editingProfileId, newProfile.id)
    setSelectedAction(selectedAction, ProfileCardAction.CLEAR_NAME)
    setNameField(nameField, TextFieldValue(newProfile.name))
}

private fun onCloseCreate(
    keyboardController: SoftwareKeyboardController?,
    selectedProfileId: MutableState<String?>,
    expandedProfileId: MutableState<String?>,
    editingProfileId: MutableState<String?>
): Unit {
    // "__new__" is the selection id of the add-profile entry
    setSelectedProfileId(selectedProfileId, "__new__")
    // The selected action is left as it was. Only selection, expansion and editing are reset.
    setExpandedProfileId(expandedProfileId, null)
    setEditingProfileId(editingProfileId, null)
    keyboardController?.hide()
}

private fun onShowInfo(showInfo: MutableState<Boolean>): Unit {
    setShowInfo(showInfo, true)
}

private fun onHideInfo(showInfo: MutableState<Boolean>): Unit {
    setShowInfo(showInfo, false)
}
