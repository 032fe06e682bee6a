/*
 * Wraps an upstream flow of message lists so that whoever collects it receives sorted lists as
 * UiState.Success.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveMessagesSortedFlow(
    private val upstream: Flow<List<ChatMessage>>
) : Flow<UiState<List<ChatMessage>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<ChatMessage>>>) {
        // Each collect call starts its own upstream collection with a new sorting adapter.
        upstream.collect(ActiveMessagesSortedCollector(collector))
    }
}
