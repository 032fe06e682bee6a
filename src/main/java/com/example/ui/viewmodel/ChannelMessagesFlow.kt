package com.example.ui.viewmodel

import com.example.data.model.ChatMessage

import kotlinx.coroutines.flow.Flow

// Maps a channel's message list to a (channel id, sorted messages) pair.
internal class ChannelMessagesFlow(
    private val flow: Flow<List<ChatMessage>>,
    private val chId: String,
) : Flow<Pair<String, List<ChatMessage>?>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Pair<String, List<ChatMessage>?>>) {
        // Each collect wraps the downstream collector, so every list is sorted and tagged with
        // chId.
        flow.collect(ChannelMessagesCollector(collector, chId))
    }
}
