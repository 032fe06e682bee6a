/*
 * Forwards each emitted channel list downstream as its channels' ids, sorted ascending.
 */
package com.example.util

import com.example.data.model.StudyChannel
import kotlinx.coroutines.flow.FlowCollector

class ChannelIdsCollector(
    private val collector: FlowCollector<List<String>>
) : FlowCollector<List<StudyChannel>> {
    override suspend fun emit(value: List<StudyChannel>) {
        // Duplicate ids are kept, not merged.
        collector.emit(value.map { it.id }.sorted())
    }
}
