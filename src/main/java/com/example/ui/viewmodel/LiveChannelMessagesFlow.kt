/*
 * Builds one stream of message lists mapped by channel id by passing a per-channel repository
 * stream for each id, in list order, to ChannelMessagesCombined. Each per-channel stream reports
 * its own start and failure under its id.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

internal suspend fun GlassDriveViewModel.liveChannelMessagesFlow(
    ids: List<String>,
): Flow<Map<String, List<ChatMessage>?>> = if (ids.isEmpty()) {
    // An empty id list emits one empty map and completes.
    flowOf(emptyMap())
} else {
    ChannelMessagesCombined(
        flowArray = ids.map { id ->
            repository.observeMessages(id, currentUserId)
                .let { ChannelMessagesFlow(it, id) }
                .onStart { emitChannelStart(id) }
                .catch { cause -> emitChannelCatch(id, cause) }
        }.toTypedArray(),
    )
}
