/*
 * Passes each channel setting unchanged and in the same order to repository.createChannel; nothing
 * is validated or trimmed before the call.
 */
package com.example.ui.viewmodel

import com.example.data.model.GlassColorKey

suspend fun GlassDriveViewModel.createChannelAction(title: String, subtitle: String, category: String, avatarColor: GlassColorKey, iconKey: String, iconBase64: String, allowMembersSend: Boolean, allowMembersMedia: Boolean) {
    repository.createChannel(title, subtitle, category, avatarColor, iconKey, iconBase64, allowMembersSend, allowMembersMedia)
}
