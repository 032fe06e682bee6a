package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

// Emits an entry without messages for the channel before its flow delivers any.
internal suspend fun kotlinx.coroutines.flow.FlowCollector<Pair<String, List<ChatMessage>?>>.emitChannelStart(
    chId: String,
) {
    // Null means no messages yet, the same value emitChannelCatch emits after a failure.
    emit(Pair(chId, null))
}
