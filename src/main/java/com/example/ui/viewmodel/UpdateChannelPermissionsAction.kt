/*
 * Passes a channel's two member flags, sending and media, straight to the repository.
 */
package com.example.ui.viewmodel

internal suspend fun GlassDriveViewModel.updateChannelPermissionsAction(
    channelId: String,
    allowMembersSend: Boolean,
    allowMembersMedia: Boolean
) {
    repository.updateChannelPermissions(channelId, allowMembersSend, allowMembersMedia)
}
