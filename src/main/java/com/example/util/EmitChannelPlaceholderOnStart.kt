/*
 * Emits the channel id paired with a null list, the same value as the error variant.
 */
package com.example.util

import com.example.data.model.ChatMessage

internal suspend fun kotlinx.coroutines.flow.FlowCollector<Pair<String, List<ChatMessage>?>>.emitChannelPlaceholderOnStart(chId: String) {
    emit(chId to null)
}
