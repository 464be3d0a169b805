package com.solmedor.v4

import android.content.Context

/**
 * V4 — Persistência local de favoritos em canais LIVE, por perfil.
 *
 * Os IDs são gravados em SharedPreferences como um Set de strings.
 */
internal object ChannelFavoritesStore {
    private const val PREFS_NAME = "ztv_v4_channel_favorites"

    /**
     * Each profile has its own key, so favorites never mix between profiles.
     */
    private fun key(profileId: String): String = "favorite_stream_ids_$profileId"

    /**
     * Lê os IDs dos favoritos salvos para o perfil.
     * Retorna um Set vazio se ainda não há nada salvo; entradas que não são
     * números inteiros são ignoradas.
     */
    fun load(context: Context, profileId: String): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getStringSet(key(profileId), emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    fun save(context: Context, profileId: String, ids: Set<Int>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Ids are stored as strings because SharedPreferences holds string sets. apply() writes
        // asynchronously.
        prefs.edit().putStringSet(key(profileId), ids.map { it.toString() }.toSet()).apply()
    }

    /**
     * Removes the id if present and adds it otherwise, then saves and returns the new set. For
     * example, {3, 7} toggled with 7 gives {3}.
     */
    fun toggle(context: Context, profileId: String, streamId: Int): Set<Int> {
        val current = load(context, profileId).toMutableSet()
        if (streamId in current) current.remove(streamId) else current.add(streamId)
        save(context, profileId, current)
        return current
    }
}
