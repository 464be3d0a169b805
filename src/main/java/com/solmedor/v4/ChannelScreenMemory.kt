package com.solmedor.v4

/**
 * V4 — Memória de UI para ChannelsScreen.
 *
 * Armazena a lista de canais e o mapa de categorias durante a sessão.
 *
 * @property allChannels Última lista de canais guardada.
 * @property categoriesMap Mapa de categorias.
 */
internal object ChannelScreenMemory {
    /**
     * Held only in memory, so it is lost when the process ends.
     */
    var allChannels: List<V4ChannelItem> = emptyList()
    /**
     * The map is shared and mutable, and callers change it in place.
     */
    val categoriesMap: MutableMap<String, String> = mutableMapOf()
}
