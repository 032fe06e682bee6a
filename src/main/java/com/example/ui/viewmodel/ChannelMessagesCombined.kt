package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

// Combines the per-channel flows into one map keyed by channel id.
internal class ChannelMessagesCombined(
    private val flowArray: Array<Flow<Pair<String, List<ChatMessage>?>>>,
) : Flow<Map<String, List<ChatMessage>?>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, List<ChatMessage>?>>) {
        // combine emits only after every flow has emitted once; a repeated channel id keeps the
        // later pair.
        combine(*flowArray) { results -> results.toMap() }.collect(collector)
    }
}
