/*
 * Wraps a message-list stream so each list is re-emitted, sorted by ChannelMessagesCollector,
 * paired with the fixed channel id chId.
 */
package com.example.util

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelMessagesFlow(
    private val source: Flow<List<ChatMessage>>,
    private val chId: String
) : Flow<Pair<String, List<ChatMessage>?>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, List<ChatMessage>?>>) {
        source.collect(ChannelMessagesCollector(collector, chId))
    }
}
