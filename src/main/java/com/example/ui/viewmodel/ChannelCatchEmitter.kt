package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

// Replaces a failed channel flow with an entry without messages.
internal suspend fun kotlinx.coroutines.flow.FlowCollector<Pair<String, List<ChatMessage>?>>.emitChannelCatch(
    chId: String,
    @Suppress("UNUSED_PARAMETER") e: Throwable,
) {
    // The exception is not forwarded, so this matches the null emitChannelStart emits.
    emit(Pair(chId, null)) // null = error
}
