package com.example.ui.viewmodel

import com.example.data.model.UiState
import com.example.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the mapped error state when the user search flow fails.
 */
internal suspend fun GlassDriveViewModel.searchedUsersErrorAction(collector: FlowCollector<UiState<List<UserProfile>>>, error: Throwable) {
    // The label names the failed flow; the mapped error reaches collectors as a state.
    collector.emit(mapFlowError("searchUsersByUsername", error))
}
