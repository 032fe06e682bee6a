/*
 * Emits the channel id paired with a null message list after a failure.
 */
package com.example.util

import com.example.data.model.ChatMessage

internal suspend fun kotlinx.coroutines.flow.FlowCollector<Pair<String, List<ChatMessage>?>>.emitChannelPlaceholderOnError(chId: String) {
    emit(chId to null)
}
