/*
 * Unpins one message through the repository's pin call, passing false as pinned state.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

internal suspend fun GlassDriveViewModel.unpinChannelBannerMessageAction(
    channelId: String,
    targetMessage: ChatMessage
) {
    repository.pinMessageInChannel(channelId, targetMessage.id, false, "")
}
