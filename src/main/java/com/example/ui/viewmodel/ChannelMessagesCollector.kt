package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

/**
 * Sorts each incoming list by createdAt, then id, and forwards it tagged with chId.
 */
internal class ChannelMessagesCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Pair<String, List<ChatMessage>?>>,
    private val chId: String,
) : kotlinx.coroutines.flow.FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        val sorted = value.sortedWith(
            // Messages without createdAt sort to the end; equal timestamps fall back to the id.
            compareBy<ChatMessage> { it.createdAt?.seconds ?: Long.MAX_VALUE }
                .thenBy { it.createdAt?.nanoseconds ?: Int.MAX_VALUE }
                .thenBy { it.id },
        )
        // sortedWith returns a new list, so the incoming list keeps its order.
        collector.emit(Pair(chId, sorted))
    }
}
