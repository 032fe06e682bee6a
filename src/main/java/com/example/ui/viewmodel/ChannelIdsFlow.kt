/*
 * A cold flow: each collect call collects the upstream channel lists anew and passes every list
 * through ChannelIdsCollector to the given collector.
 */
package com.example.ui.viewmodel

import com.example.data.model.StudyChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelIdsFlow(private val upstream: Flow<List<StudyChannel>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(ChannelIdsCollector(collector))
    }
}
