package com.solmedor.v4

/**
 * Memória de retorno para sair do player de canal ao vivo sem perder o contexto.
 *
 * Objeto singleton in-memory que guarda o último estágio de navegação dentro
 * de ChannelsScreen.
 */
internal object ChannelPlaybackReturnState {

    /**
     * Estágio de navegação a restaurar. Null = sem estágio pendente.
     */
    var stage: ChannelsStage? = null
}
