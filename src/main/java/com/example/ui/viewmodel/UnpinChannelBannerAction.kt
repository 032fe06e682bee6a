package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

// Unpins the given message, or every pinned message in the channel when none is given.
internal suspend fun GlassDriveViewModel.unpinChannelBannerAction(channelId: String, targetMessage: ChatMessage?) {
    // Unlike the sibling actions, both branches go through runAction, each with its own message.
    if (targetMessage != null) {
        runAction("تم إلغاء تثبيت الرسالة") { unpinChannelBannerMessageAction(channelId, targetMessage) }
    } else {
        runAction("تم إلغاء تثبيت جميع الرسائل") { unpinAllChannelMessagesAction(channelId) }
    }
}
