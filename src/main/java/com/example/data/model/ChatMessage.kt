/*
 * Holds one chat message with its optional attachment, reply link, pin flag and reactions. Every
 * field has a default, so a message can be built with no arguments, and two helpers classify the
 * attachment.
 */
package com.example.data.model

// ── Chat Message ──────────────────────────────────────────────────────────────

data class ChatMessage(
    val id: String = "",
    val userId: String = "",
    val senderName: String = "",
    val channelId: String = "",
    val text: String = "",
    val messageType: String = ChatMessageType.TEXT.key,
    val attachmentName: String = "",
    val attachmentMime: String = "",
    val attachmentSizeBytes: Long = 0L,
    val attachmentLocalUri: String = "",
    val r2ObjectKey: String = "",
    val remoteUrl: String = "",
    val thumbnailBase64: String = "",
    val replyToMessageId: String = "",
    val replyToPreview: String = "",
    val isPinned: Boolean = false,
    val reactions: Map<String, String> = emptyMap(),
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
) {
    fun isVideoAttachment(): Boolean = isVideoMedia(attachmentMime, attachmentName)
    /**
     * Parsed as (IMAGE type and not video) or isImageMedia, so an IMAGE-typed message whose
     * attachment reads as video counts as an image only through isImageMedia.
     */
    fun isImageAttachment(): Boolean = messageType == ChatMessageType.IMAGE.key && !isVideoAttachment() || isImageMedia(attachmentMime, attachmentName)
}
