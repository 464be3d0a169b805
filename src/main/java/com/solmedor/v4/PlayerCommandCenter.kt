/*
 * Holds a single global command listener. send wraps type and seconds into a PlayerRemoteCommand
 * and passes it on, doing nothing when no listener is set.
 */
package com.solmedor.v4

object PlayerCommandCenter {
    private var listener: ((PlayerRemoteCommand) -> Unit)? = null

    fun setListener(value: ((PlayerRemoteCommand) -> Unit)?) {
        listener = value
    }

    fun send(type: PlayerRemoteCommandType, seconds: Int = 0) {
        listener?.invoke(PlayerRemoteCommand(type, seconds))
    }
}
