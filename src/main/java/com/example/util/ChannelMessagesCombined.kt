/*
 * Merges per-channel message streams into one map keyed by channel id.
 */
package com.example.util

import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class ChannelMessagesCombined(
    private val flows: Array<Flow<Pair<String, List<ChatMessage>?>>>
) : Flow<Map<String, List<ChatMessage>?>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<ChatMessage>?>>) {
        // Waits for every stream's first value; a duplicate id keeps the later pair.
        combine(*flows) { it.toMap() }.collect(collector)
    }
}
