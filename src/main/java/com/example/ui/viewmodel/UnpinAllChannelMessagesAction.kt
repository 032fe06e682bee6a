/*
 * Passes only the channel id to the repository's unpin-all call.
 */
package com.example.ui.viewmodel

internal suspend fun GlassDriveViewModel.unpinAllChannelMessagesAction(channelId: String) {
    repository.unpinAllMessagesInChannel(channelId)
}
