/*
 * Sorts each incoming message list by time and forwards it to the downstream collector wrapped in
 * UiState.Success, so every upstream emission becomes a success state.
 */
package com.example.ui.viewmodel

import com.example.data.model.ChatMessage
import com.example.data.model.UiState
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveMessagesSortedCollector(
    private val downstream: FlowCollector<UiState<List<ChatMessage>>>
) : FlowCollector<List<ChatMessage>> {
    /**
     * Example: messages b (5s, 0ns), c (no time) and a (5s, 0ns) arrive sorted as a, b, c.
     */
    override suspend fun emit(value: List<ChatMessage>) {
        // Messages without a timestamp are placed last; ties are broken by id
        downstream.emit(
            UiState.Success(
                value.sortedWith(
                    compareBy<ChatMessage> { it.createdAt?.seconds ?: Long.MAX_VALUE }
                        .thenBy { it.createdAt?.nanoseconds ?: Int.MAX_VALUE }
                        .thenBy { it.id }
                )
            )
        )
    }
}
