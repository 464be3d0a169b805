package com.solmedor.v4

object PlayerCommandCenter {
    var listener: ((PlayerRemoteCommand) -> Unit)? = null

    fun send(type: PlayerRemoteCommandType, seconds: Int = 0) {
        listener?.invoke(PlayerRemoteCommand(type, seconds))
    }
}
