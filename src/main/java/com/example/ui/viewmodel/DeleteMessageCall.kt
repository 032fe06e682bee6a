/*
 * Deletes one message, found by its channel and message ids, through the view model's repository.
 */
package com.example.ui.viewmodel

internal class DeleteMessageCall(
    private val model: GlassDriveViewModel,
    private val channelId: String,
    private val messageId: String
) {
    suspend operator fun invoke() {
        model.repository.deleteMessage(channelId, messageId)
    }
}
