/*
 * A cold flow: each collect call collects the upstream user lists anew and sends them through
 * SortUsersCollector, so the caller receives sorted Success states.
 */
package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortUsersFlow(private val upstream: Flow<List<UserProfile>>) : Flow<UiState<List<UserProfile>>> {
    override suspend fun collect(collector: FlowCollector<UiState<List<UserProfile>>>) {
        upstream.collect(SortUsersCollector(collector))
    }
}
