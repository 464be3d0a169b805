/*
 * Lists the four remote actions: play, pause, and a seek in either direction.
 */
package com.solmedor.v4

enum class PlayerRemoteCommandType {
    PLAY,
    PAUSE,
    SEEK_FORWARD,
    SEEK_BACKWARD
}
