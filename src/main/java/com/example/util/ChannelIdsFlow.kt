package com.example.util

import com.example.data.model.StudyChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of channels to a flow of their sorted ids.
 */
class ChannelIdsFlow(
    private val source: Flow<List<StudyChannel>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect runs source anew, mapping every emitted channel list to its ids.
        source.collect(ChannelIdsCollector(collector))
    }
}
