package com.example.util

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

class ChannelMessagesCollector(
    private val collector: FlowCollector<Pair<String, List<ChatMessage>?>>,
    private val chId: String
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // Oldest first by seconds, then nanoseconds; messages without a timestamp go last and the
        // id breaks ties.
        collector.emit(
            chId to value.sortedWith(
                ChatMessageIdTiebreakComparator(ChatMessageNanosecondsComparator(ChatMessageSecondsComparator()))
            )
        )
    }
}
