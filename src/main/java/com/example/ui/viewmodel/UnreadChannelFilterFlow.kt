package com.example.ui.viewmodel

import com.example.data.model.StudyChannel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnreadChannelFilterFlow(
    private val source: Flow<StudyChannel>,
) : Flow<StudyChannel> {
    override suspend fun collect(collector: FlowCollector<StudyChannel>) {
        // Each collect re-collects the source and filters out channels with nothing unread.
        source.collect(UnreadChannelFilterCollector(collector))
    }
}
