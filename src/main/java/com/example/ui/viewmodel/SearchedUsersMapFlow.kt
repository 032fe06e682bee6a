package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of searched user lists to success states.
 */
internal class SearchedUsersMapFlow(
    private val source: Flow<List<UserProfile>>
) : Flow<UiState<List<UserProfile>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<UserProfile>>>) {
        // Every collect restarts the source and wraps each list in a success state; source errors
        // pass through uncaught.
        source.collect(SearchedUsersMapCollector(collector))
    }
}
