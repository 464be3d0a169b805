/*
 * Clears the activity's voice feedback message after 2.5 seconds, unless another message replaced
 * it meanwhile.
 */
package com.solmedor.v4

import kotlinx.coroutines.delay

suspend fun clearVoiceFeedback(activity: MainActivity) {

    val msg = activity.voiceFeedbackMessage

    if (msg.isNullOrBlank()) return

    delay(2500L)
    if (activity.voiceFeedbackMessage == msg) {
        activity.voiceFeedbackMessage = null
    }
}
