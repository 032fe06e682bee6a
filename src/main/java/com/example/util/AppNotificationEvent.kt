package com.example.util

/**
 * Events that can be shown to the user as notifications.
 */
sealed interface AppNotificationEvent {

    /**
     * Only channelId, channelTitle and messagePreview must be given; messageId and senderName have
     * defaults.
     */
    data class NewChatMessage(
        val messageId: String = "",
        val channelId: String,
        val channelTitle: String,
        val senderName: String = "",
        val messagePreview: String,
    ) : AppNotificationEvent

    data class NewStudyContent(
        val itemId: String,
        val title: String,
        val subtitle: String,
    ) : AppNotificationEvent
}
