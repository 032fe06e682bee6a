/*
 * Turns each emitted channel list into its ids sorted ascending, so upstream channel order never
 * changes the output.
 */
package com.example.ui.viewmodel

import com.example.data.model.StudyChannel
import kotlinx.coroutines.flow.FlowCollector

class ChannelIdsCollector(private val downstream: FlowCollector<List<String>>) : FlowCollector<List<StudyChannel>> {
    override suspend fun emit(value: List<StudyChannel>) {
        downstream.emit(value.map { it.id }.sorted())
    }
}
