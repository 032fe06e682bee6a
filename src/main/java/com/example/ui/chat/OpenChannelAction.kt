/*
 * When invoked, passes the stored channel's id to onOpenChannel, serving as a no-argument
 * callback.
 */
package com.example.ui.chat

import com.example.data.model.StudyChannel

internal class OpenChannelAction(
    private val onOpenChannel: (String) -> Unit,
    private val channel: StudyChannel
) : () -> Unit {
    override fun invoke() {
        onOpenChannel(channel.id)
    }
}
