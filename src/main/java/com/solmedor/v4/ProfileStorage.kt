/*
 * Keeps the profile list as one JSON array string in private shared preferences. The active
 * profile's id is stored under a separate key. Every list change loads all profiles, edits them in
 * memory and writes the whole array back. Entries skipped while loading are therefore also removed
 * from storage. The active id is never checked against the list when set, so getActiveProfile
 * resolves it against the loaded profiles.
 */
package com.solmedor.v4

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ProfileStorage {
    private const val PREFS = "ztv_profiles_prefs"
    private const val KEY_PROFILES = "profiles_json"
    private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"

    fun loadProfiles(context: Context): List<AppProfile> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key yields an empty array, so a fresh install loads no profiles.
        val raw = prefs.getString(KEY_PROFILES, "[]").orEmpty()

        // Profiles parsed before a malformed entry are kept
        val result = mutableListOf<AppProfile>()
        try {
            val json = JSONArray(raw)
            for (i in 0 until json.length()) {
                // Non-object entries are skipped, and a missing field reads as an empty string
                // that fails the blank check below.
                val obj = json.optJSONObject(i) ?: continue
                val id = obj.optString("id").trim()
                val name = obj.optString("name").trim()

                // Both values are trimmed first, so whitespace-only values are rejected and saved
                // values come back without surrounding spaces.
                if (id.isNotBlank() && name.isNotBlank()) {
                    result.add(
                        AppProfile(
                            id = id,
                            name = name
                        )
                    )
                }
            }
        } catch (_: Exception) {
        }
        return result
    }

    fun saveProfiles(context: Context, profiles: List<AppProfile>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = JSONArray()

        profiles.forEach { profile ->
            json.put(
                JSONObject().apply {
                    put("id", profile.id)
                    put("name", profile.name)
                }
            )
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a load that follows sees the new list.
        prefs.edit()
            .putString(KEY_PROFILES, json.toString())
            .apply()
    }

    fun getActiveProfileId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ACTIVE_PROFILE_ID, null)
    }

    fun setActiveProfileId(context: Context, profileId: String?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_ACTIVE_PROFILE_ID, profileId)
            .apply()
    }

    fun getActiveProfile(context: Context): AppProfile? {
        // Returns null when no id is set, or when the id belongs to a profile that has since been
        // deleted.
        val activeId = getActiveProfileId(context) ?: return null
        return loadProfiles(context).firstOrNull { it.id == activeId }
    }

    fun clearActiveProfile(context: Context) {
        setActiveProfileId(context, null)
    }

    fun deleteProfile(context: Context, profileId: String) {
        // Deleting an unknown id rewrites the list unchanged, and the active id is left as it is.
        saveProfiles(context, loadProfiles(context).filterNot { it.id == profileId })
    }

    fun updateProfileName(context: Context, profileId: String, name: String) {
        saveProfiles(context, loadProfiles(context).map { if (it.id == profileId) it.copy(name = name) else it })
    }

    // Named from the current count, as onProfileCreate does: with two profiles the next is "Perfil 3".
    fun getNextProfileName(profiles: List<AppProfile>): String = "Perfil ${profiles.size + 1}"

    // The cards draw initials, so the avatar index is not stored.
    fun addProfile(context: Context, name: String, avatarIndex: Int): AppProfile {
        // A random UUID keeps ids distinct even when two profiles share a name.
        val profile = AppProfile(id = UUID.randomUUID().toString(), name = name)
        saveProfiles(context, loadProfiles(context) + profile)
        return profile
    }

    fun profileScopedKey(baseKey: String, profileId: String): String {
        // For example, baseKey "favorites" with id "abc" gives "favorites_abc".
        return "${baseKey}_$profileId"
    }
}
