/*
 * Sends an image message to a channel. It rejects non-image picks, builds an inline image payload,
 * sends it with the file's metadata and any reply reference, and then advances the read count if
 * the user is viewing the channel.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.ChatMessageType
import com.example.data.model.DriveFileType
import com.example.util.PickedVaultFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GlassDriveViewModel.sendAttachmentMessageBody(
    picked: PickedVaultFile,
    channelId: String,
    caption: String,
    senderName: String,
    msgType: ChatMessageType,
    reply: ChatMessage?,
    isViewing: Boolean,
    currentCount: Long,
) {
    // Only images are sent as attachments; their payload is built on the IO dispatcher.
    if (picked.fileType != DriveFileType.IMAGE) {
        throw IllegalArgumentException("استخدم إضافة رابط للمستندات")
    }
    val inline = withContext(Dispatchers.IO) { buildImagePayload(picked) }
    // A blank payload stops the send before the repository is called.
    if (inline.isBlank()) {
        throw IllegalArgumentException("تعذر تجهيز الصورة، جرّب صورة أصغر")
    }

    // Without a reply, both reply fields are empty strings. A reply with blank text uses its
    // attachment name as the preview.
    repository.sendMessage(
        channelId = channelId,
        text = caption,
        senderName = senderName,
        messageType = msgType,
        attachmentName = picked.displayName,
        attachmentMime = picked.mimeType,
        attachmentSizeBytes = picked.sizeBytes,
        attachmentLocalUri = picked.localFilePath,
        thumbnailBase64 = inline,
        replyToMessageId = reply?.id ?: "",
        replyToPreview = reply?.let { it.text.ifBlank { it.attachmentName } } ?: "",
    )

    if (isViewing) {
        // Adds one for the message just sent, so a count of 9 marks 10 as read.
        repository.markChannelAsRead(channelId, currentCount + 1)
    }
}
