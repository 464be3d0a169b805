/*
 * Parses raw recognised text into an action and runs it on the host at once, returning the
 * executor's result.
 */
package com.solmedor.v4.voice

object VoiceEngine {

    fun handleCommand(
        text: String?,
        host: VoiceCommandHost
    ): Boolean {
        val action = VoiceCommandParser.parse(text)

        return VoiceCommandExecutor.execute(
            action = action,
            host = host
        )
    }
}
