/*
 * Passes channel, message and emoji unchanged to the repository's reaction toggle.
 */
package com.example.ui.viewmodel

internal suspend fun GlassDriveViewModel.toggleMessageReactionAction(
    channelId: String,
    messageId: String,
    emoji: String
) {
    repository.toggleMessageReaction(channelId, messageId, emoji)
}
