/*
 * Forwards one channel's avatar color, icon key and iconBase64 string unchanged to the repository.
 */
package com.example.ui.viewmodel

import com.example.data.model.GlassColorKey

internal suspend fun GlassDriveViewModel.updateChannelIconAction(
    channelId: String,
    avatarColor: GlassColorKey,
    iconKey: String,
    iconBase64: String
) {
    repository.updateChannelIcon(channelId, avatarColor, iconKey, iconBase64)
}
