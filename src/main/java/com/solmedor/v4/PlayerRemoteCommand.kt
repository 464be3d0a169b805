/*
 * Pairs a remote command type with a seconds amount, which defaults to zero.
 */
package com.solmedor.v4

data class PlayerRemoteCommand(
    val type: PlayerRemoteCommandType,
    val seconds: Int = 0
)
