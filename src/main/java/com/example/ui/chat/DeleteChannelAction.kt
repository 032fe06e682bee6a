/*
 * When invoked, passes the stored channel's id to onDeleteChannel, serving as a ready no-argument
 * callback.
 */
package com.example.ui.chat

import com.example.data.model.StudyChannel

internal class DeleteChannelAction(
    private val onDeleteChannel: (String) -> Unit,
    private val channel: StudyChannel
) : () -> Unit {
    override fun invoke() {
        onDeleteChannel(channel.id)
    }
}
