/*
 * When invoked, hands the whole stored channel, not just its id, to onToggleChannelPin.
 */
package com.example.ui.chat

import com.example.data.model.StudyChannel

internal class TogglePinChannelAction(
    private val onToggleChannelPin: (StudyChannel) -> Unit,
    private val channel: StudyChannel
) : () -> Unit {
    override fun invoke() {
        onToggleChannelPin(channel)
    }
}
