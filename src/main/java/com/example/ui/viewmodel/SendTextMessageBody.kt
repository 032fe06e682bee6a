/*
 * Sends a text message with an optional reply reference, then advances the channel's read count
 * when the sender is viewing it.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.ChatMessageType

suspend fun GlassDriveViewModel.sendTextMessageBody(
    channelId: String,
    text: String,
    senderName: String,
    reply: ChatMessage?,
    isViewing: Boolean,
    currentCount: Long,
) {
    repository.sendMessage(
        channelId = channelId,
        text = text,
        senderName = senderName,
        messageType = ChatMessageType.TEXT,
        replyToMessageId = reply?.id ?: "",
        replyToPreview = reply?.let { it.text.ifBlank { it.attachmentName } } ?: "",
    )

    if (isViewing) {
        // The read count includes the new message, so 4 becomes 5.
        repository.markChannelAsRead(channelId, currentCount + 1)
    }
}
