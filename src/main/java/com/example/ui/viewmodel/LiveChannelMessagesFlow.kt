package com.example.ui.viewmodel

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

internal suspend fun GlassDriveViewModel.liveChannelMessagesFlow(
    ids: List<String>,
) = if (ids.isEmpty()) {
    // No ids emits one empty map instead of combining zero flows.
    flowOf(emptyMap())
} else {
    combineLiveChannelMessages(
        flows = ids.map { id ->
            repository.observeMessages(id, currentUserId)
                .liveChannelMessagesMapFlow(id)
                .onStart { liveChannelMessagesStart(id) }
                .catch { cause -> liveChannelMessagesError(id, cause) }
        }.toTypedArray(),
    )
}
