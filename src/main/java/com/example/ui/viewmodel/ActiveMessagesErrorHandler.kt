/*
 * Turns a failure from the message stream into a UI state through mapFlowError and emits that
 * state downstream.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun GlassDriveViewModel.emitMessagesError(
    collector: FlowCollector<UiState<List<ChatMessage>>>,
    error: Throwable
) {
    collector.emit(mapFlowError("observeMessages", error))
}
