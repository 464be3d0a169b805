/*
 * Navigation state: the category picker, or one category's channel list.
 */
package com.solmedor.v4

internal sealed class ChannelsStage {
    data object Categories : ChannelsStage()

    data class ChannelList(
        val categoryId: String
    ) : ChannelsStage()
}
