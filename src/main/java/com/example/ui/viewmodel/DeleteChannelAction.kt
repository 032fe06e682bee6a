/*
 * Passes the channel id straight to repository.deleteChannel with no checks.
 */
package com.example.ui.viewmodel

suspend fun GlassDriveViewModel.deleteChannelAction(channelId: String) {
    repository.deleteChannel(channelId)
}
