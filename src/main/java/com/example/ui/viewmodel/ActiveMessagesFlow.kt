/*
 * Turns a channel id into a stream of message-list UI states, or a single empty success when the
 * id is null or blank.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf

internal suspend fun GlassDriveViewModel.activeMessagesFlow(
    channelId: String?,
): Flow<UiState<List<ChatMessage>>> = if (channelId.isNullOrBlank()) {
    flowOf(UiState.Success(emptyList()))
} else {
    // The repository stream is ordered through ActiveMessagesSortedFlow, and failures go to
    // emitMessagesError with the collector so it can emit an error state.
    repository.observeMessages(channelId, currentUserId)
        .let { ActiveMessagesSortedFlow(it) }
        .catch { cause -> emitMessagesError(this, cause) }
}
