/*
 * Forwards one message's id, target pin state and preview to the repository's pin call.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

internal suspend fun GlassDriveViewModel.togglePinMessageAction(
    channelId: String,
    message: ChatMessage,
    nextPinned: Boolean,
    preview: String
) {
    repository.pinMessageInChannel(channelId, message.id, nextPinned, preview)
}
