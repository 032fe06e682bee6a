package com.example.util

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

class ChannelMessagesCollector(
    private val collector: FlowCollector<Pair<String, List<ChatMessage>>>,
    private val chId: String
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // Null timestamps count as 0 and sort before positive ones; messageId, then senderId,
        // break ties.
        collector.emit(
            chId to value.sortedWith(
                compareBy<ChatMessage> { msg -> msg.timestamp ?: 0L }
                    .thenBy { msg -> msg.messageId }
                    .thenBy { msg -> msg.senderId }
            )
        )
    }
}
